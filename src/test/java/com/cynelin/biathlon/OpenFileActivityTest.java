/*
 * Checks the saved-measurement screen against data stored before each test: one file for Anna and
 * two for Bert, saved through Recordings. The screen lists athletes in a spinner, the chosen
 * athlete's files in one list and the files of the folder in another. The tests drive it by
 * selecting entries, clicking rows, and setting preferences before opening it. Rows are read by
 * position, which relies on Recordings.openFiles idling the main looper so that the list children
 * are laid out.
 */
package com.cynelin.biathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynelin.biathlon.data.DatabaseHelper;
import com.cynelin.biathlon.data.OpenFileActivity;
import com.cynelin.biathlon.settings.OptionsDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class OpenFileActivityTest {

    /**
     * fileOfAnna keeps Anna's stored row, used to compare its save date, user id and file name.
     */
    private Context context;
    private FileBiathlon fileOfAnna;

    @Before
    public void saveMeasurements() throws Exception {
        context = RuntimeEnvironment.getApplication();
        User anna = Recordings.athlete(context, "Anna", "Zeller");
        User bert = Recordings.athlete(context, "Bert", "Ameise");
        // Anna, the spinner's first entry, gets one file, and Bert gets two.
        fileOfAnna = Recordings.save(context, anna, "first series");
        Recordings.save(context, bert, "prone");
        Recordings.save(context, bert, "standing");
    }

    /**
     * getChildAt counts the laid-out rows, so position works as an index only while the rows are
     * on screen.
     */
    private static View row(OpenFileActivity activity, int position) {
        return ((ListView) activity.findViewById(R.id.listViewFiles)).getChildAt(position);
    }

    @Test
    public void listsTheChosenAthletesFilesAndOpensOne() {
        OpenFileActivity activity = Recordings.openFiles();
        Spinner spinner = activity.findViewById(R.id.spinnerUsers);
        assertEquals(2, spinner.getCount());
        assertEquals("Zeller Anna", spinner.getItemAtPosition(0));

        ListView files = activity.findViewById(R.id.listViewFiles);
        assertEquals(1, files.getCount());
        assertEquals("first series", ((TextView) row(activity, 0).findViewById(R.id.file_description)).getText().toString());
        // Without a language preference the save date reads day.month.year, with the time on a
        // second line.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy\nHH:mm").format(fileOfAnna.getSavedate()),
                ((TextView) row(activity, 0).findViewById(R.id.file_savedate)).getText().toString());

        // Choosing Bert and letting the looper run lists his two files.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, files.getCount());

        // The load button opens the measurement screen with the full path in fileName, whose last
        // part after /files/ is shortFileName.
        row(activity, 0).findViewById(R.id.BtnLoadFile).performClick();
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceServicesActivityIke.class.getName(), review.getComponent().getClassName());
        assertTrue(review.getStringExtra("fileName").endsWith("/files/" + review.getStringExtra("shortFileName")));

        activity.findViewById(R.id.BtnCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void englishDatesAndTheOptionsMenu() {
        // With app_language set to EN, the date reads year-month-day.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_language", "EN").commit();
        OpenFileActivity activity = Recordings.openFiles();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd\nHH:mm").format(fileOfAnna.getSavedate()),
                ((TextView) row(activity, 0).findViewById(R.id.file_savedate)).getText().toString());

        // The menu item opens OptionsDatabase, which is then started on its own to check that it
        // sets up.
        shadowOf(activity).clickMenuItem(R.id.menu_option_database);
        assertEquals(OptionsDatabase.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Robolectric.setupActivity(OptionsDatabase.class);
    }

    @Test
    public void deleteButtonsFollowTheShowTrashOptionAndDeleteAfterConfirming() throws Exception {
        // Delete buttons stay invisible until checkboxDatabaseShowTrash is set; a screen opened
        // after setting it shows them.
        OpenFileActivity hidden = Recordings.openFiles();
        assertEquals(View.INVISIBLE, row(hidden, 0).findViewById(R.id.BtnDeleteFile).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("checkboxDatabaseShowTrash", true).commit();
        OpenFileActivity activity = Recordings.openFiles();
        View delete = row(activity, 0).findViewById(R.id.BtnDeleteFile);
        assertEquals(View.VISIBLE, delete.getVisibility());

        // Deleting asks for confirmation first; confirming empties the list and removes Anna's
        // rows from the database.
        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sicher löschen?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewFiles)).getCount());
        assertEquals(0, new DatabaseHelper(context).loadFilesBiathlon(fileOfAnna.getUserid()).size());
    }

    @Test
    public void filesFolderListsTheSavedFilesAndNamesThePickedOne() {
        OpenFileActivity activity = Recordings.openFiles();
        ListView folder = activity.findViewById(R.id.LvList);
        int position = 0;
        // Finds the position of Anna's file name in the folder list.
        while (!fileOfAnna.getFilename().equals(folder.getItemAtPosition(position))) {
            position++;
        }
        String name = fileOfAnna.getFilename();

        // Picking a file appends its name in brackets to the screen title.
        shadowOf(folder).performItemClick(position);
        assertEquals(activity.getString(R.string.title_activity_open_file) + "[" + name + "]", activity.getTitle().toString());
    }
}
