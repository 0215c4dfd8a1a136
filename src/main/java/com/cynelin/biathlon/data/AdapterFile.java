/*
 * Builds each row of the saved-file list and handles its open, report, delete and check-box
 * actions. getView fills a row from the file at that position. It stores the file id as the row's
 * tag. It wires buttons that go through DatabaseHelper: open loads the record and starts
 * DeviceServicesActivityIke with its path, report builds a FilePdf and hands it to the activity's
 * uploadFiles, and delete removes the record after a confirmation dialog. The check marks and the
 * trash option live in the adapter and are applied again on every getView call, because row views
 * are reused.
 */
package com.cynelin.biathlon.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cynelin.biathlon.DeviceServicesActivityIke;
import com.cynelin.biathlon.FileBiathlon;
import com.cynelin.biathlon.FilePdf;
import com.cynelin.biathlon.R;
import com.cynelin.biathlon.graphical.FontManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class AdapterFile extends ArrayAdapter<FileBiathlon> {

    private String languageCode;
    private OpenFileActivity fileActivity;
    private final Context mContext;
    private final int mLayout;
    private final LayoutInflater mLayoutInflater;
    private final List<FileBiathlon> files;
    private Typeface iconFont;
    // The ListView hands row views on to other files, so the option and the checked files are kept
    // here and set on each row as it is built.
    boolean showTrash;
    /**
     * Holds file ids, not list positions, so a check mark stays with its file when entries are
     * removed or the list is reordered.
     */
    final Set<Integer> checkedIds = new HashSet<Integer>();

    /**
     * languageCode decides the date format used in getView. The icon font is loaded once here and
     * set on the three button views of every row.
     */
    public AdapterFile(OpenFileActivity fileActivity, Context context, int layout, List<FileBiathlon> files, String languageCode){
        super(context, layout, files);
        this.languageCode = languageCode;
        this.fileActivity = fileActivity;
        mContext = context;
        mLayout = layout;
        this.files = files;
        mLayoutInflater = LayoutInflater.from(context);
        iconFont = FontManager.getTypeface(context, "fonts/fontawesome-webfont.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileBiathlon file = this.files.get(position);

        // A recycled row still carries the previous file's values and listeners, so every view and
        // listener below is set again for this file.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_file_item, null);
        }

        // the row's tag holds the id of the file shown in it
        convertView.setTag(file.getId());

        SimpleDateFormat format;
        // Only the code "de", in any letter case, picks the day-first pattern; every other
        // language gets year-first. The newline puts the time on a second line of the date view.
        if(this.languageCode.toLowerCase().equals("de")){
            format = new SimpleDateFormat("dd.MM.yyyy\nHH:mm");
        }else {
            format = new SimpleDateFormat("yyyy-MM-dd\nHH:mm");
        }

        TextView btnLoadFile = (TextView)convertView.findViewById(R.id.BtnLoadFile);
        btnLoadFile.setTypeface(iconFont);
        TextView btnUploadReport = (TextView)convertView.findViewById(R.id.BtnReport);
        btnUploadReport.setTypeface(iconFont);
        TextView btnDeleteFile = (TextView)convertView.findViewById(R.id.BtnDeleteFile);
        btnDeleteFile.setTypeface(iconFont);
        // INVISIBLE rather than GONE keeps the button's space, so the row layout is the same
        // whether or not the trash is shown.
        btnDeleteFile.setVisibility(showTrash ? View.VISIBLE : View.INVISIBLE);

        CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
        // The listener is removed before setChecked so that restoring this file's state does not
        // fire the listener left by the row's previous file, which would add or remove that file's
        // id.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checkedIds.contains(file.getId()));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) checkedIds.add(file.getId());
                else checkedIds.remove(file.getId());
            }
        });

        TextView textViewDate = (TextView)convertView.findViewById(R.id.file_savedate);
        textViewDate.setText(format.format(file.getSavedate()));
        TextView textViewTitle = (TextView)convertView.findViewById(R.id.file_name);
        textViewTitle.setText(file.getFilename());
        TextView textViewDescription = (TextView)convertView.findViewById(R.id.file_description);
        textViewDescription.setText(file.getDescription());
        // Even and odd positions get two different background colours so neighbouring rows can be
        // told apart.
        if (position % 2 == 0){
            convertView.setBackgroundColor(Color.parseColor("#E0E0E0"));
        }else {
            convertView.setBackgroundColor(Color.parseColor("#D0D0D0"));
        }

        final Button buttonOpen= (Button)convertView.findViewById(R.id.BtnLoadFile);
        buttonOpen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The id is read from the tag of the button's parent view, which has to be the
                // view that carries the file id.
                int id = (Integer) ((View) buttonOpen.getParent()).getTag();

                DatabaseHelper db;
                try {
                    db = new DatabaseHelper(mContext);
                    FileBiathlon fileBiathlon = db.loadFileBiathlon(id);
                    db.close();
                    // The intent carries the full path and the short name. It is set as this
                    // activity's result and also used to start DeviceServicesActivityIke directly.
                    Intent output = new Intent(mContext, DeviceServicesActivityIke.class);
                    String fileName = fileBiathlon.getFilepath();
                    String shortFileName = fileBiathlon.getFilename();

                    output.putExtra("fileName", fileName);
                    output.putExtra("shortFileName", shortFileName);

                    output.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

                    fileActivity.setResult(Activity.RESULT_OK, output);
                    fileActivity.startActivity(output);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        Button buttonReport = (Button)convertView.findViewById(R.id.BtnReport);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int id = (Integer) ((View) buttonOpen.getParent()).getTag();

                try {
                    DatabaseHelper db = new DatabaseHelper(mContext);
                    FilePdf filePdf = db.getFilePdf(id);
                    db.close();
                    // The report goes out as a one-element list through the owning activity, with
                    // the file's record and its user from getFilePdf.
                    fileActivity.uploadFiles(Arrays.asList(filePdf));

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        Button buttonDelete = (Button)convertView.findViewById(R.id.BtnDeleteFile);
        buttonDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Nothing is deleted until the positive button is pressed. setCancelable(false)
                // means back or an outside tap cannot close the dialog; only its two buttons can.
                new AlertDialog.Builder(fileActivity)
                        .setMessage("Sicher löschen?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    DatabaseHelper db = new DatabaseHelper(mContext);
                                    // This handler uses the captured file, not the row tag. The
                                    // database row is deleted first, then ArrayAdapter.remove
                                    // drops the item and refreshes the list. If opening the helper
                                    // fails, both steps are skipped.
                                    db.deleteFileBiathlon(file.getId());
                                    db.close();
                                    remove(file);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("No", null).show();

            }
        });

        return convertView;
    }
}
