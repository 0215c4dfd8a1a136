/*
 * Saves, loads and filters recorded sensor measurements. save writes a slice of a Data recording
 * as a serialized SaveObject under the app's data directory. It registers the file in
 * DatabaseHelper first, so the record id can be stored inside the file. In developer mode it also
 * writes a tab-separated text log. load reads such a file back. The Butterworth helpers low-pass
 * the first channel of a series: filterButterworth runs in both directions on SaveObject rows, and
 * filterButterworthX runs one pass into new Value objects.
 */
package com.cynelin.biathlon.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.cynelin.biathlon.AnalyzeShot;
import com.cynelin.biathlon.Data;
import com.cynelin.biathlon.FileBiathlon;
import com.cynelin.biathlon.R;
import com.cynelin.biathlon.SaveObject;
import com.cynelin.biathlon.Shot;
import com.cynelin.biathlon.User;
import com.cynelin.biathlon.Value;
import uk.me.berndporr.iirj.Butterworth;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

public class MeasureFile {

    public static SimpleDateFormat getDateFormatFile(){
        // Millisecond precision keeps file names apart unless two saves fall in the same
        // millisecond. The pattern contains no path separators or colons.
        return new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss-SSS");
    }

    public static String getPathData(Context context){
        String directory;
        directory = context.getPackageName();
        directory = Environment.getExternalStorageDirectory().toString();
        ContextWrapper contextWrapper = new ContextWrapper(context);
        directory = contextWrapper.getFilesDir().getPath();
        // The returned path is the application's data directory from ApplicationInfo; save puts
        // its files in a "files" folder below it.
        directory = context.getApplicationInfo().dataDir;
        return directory;
    }

    public static void makeDirectory(Context context){
        String dirPath = getPathData(context);
        File dir = new File(dirPath);

        // context must be an Activity because of the casts below. The permission request runs
        // asynchronously, so the directory is created below whether or not the permission is
        // granted.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // request the permission only when no explanation is to be shown
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions((Activity)context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        23);
            }
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void save(Context context, User user, Data data, String description, int from, int to) throws IOException {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // With the show_developer preference on, a plain-text log is written next to the binary
        // file.
        Boolean showDeveloper = pref.getBoolean("show_developer", false);

        String dirPath = MeasureFile.getPathData(context);

        File dir = new File(dirPath);
        try{
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // A directory that still does not exist after mkdirs only raises a toast. Saving goes
            // on, the binary write later fails, and its catch removes the database row.
            if (!dir.exists()){
                Toast.makeText(context, context.getResources().getString(R.string.directory_not_created), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        File dirFiles = new File(dirPath + "/files");
        try{
            if (!dirFiles.exists()) {
                dirFiles.mkdirs();
            }
            if (!dirFiles.exists()){
                Toast.makeText(context, context.getResources().getString(R.string.directory_not_created), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        Date date = new Date();

        SimpleDateFormat df = MeasureFile.getDateFormatFile();
        String dateNow = df.format(date);

        String fileName = dateNow + ".biathlon";


        File file = new File(dirFiles, fileName);

        DatabaseHelper db = new DatabaseHelper(context);
        FileBiathlon fileBiathlon = new FileBiathlon();
        fileBiathlon.setDescription(description);
        fileBiathlon.setFilepath(dirFiles.getPath() + "/" + file.getName());
        fileBiathlon.setFilename(file.getName());
        fileBiathlon.setUserid(user.getId());
        fileBiathlon.setSavedate(date);


        // The record is inserted before the file exists, so that its id can be stored inside the
        // file.
        Long lastInsertId = db.insertFileBiathlon(fileBiathlon);

        // from is inclusive and to is exclusive, and both must lie within the recording. Times are
        // made relative to the sample at from, so samples at times 5000 and 5004 become 0 and 4.
        List<Value> values = data.getValues().subList(from, to);
        Value time0 = data.getValues().get(from);

        if (showDeveloper) {
            List<String> list = new ArrayList<String>();
            String list_values;

            for (Value value : values) {
                long time = value.getTime() - time0.getTime();
                // Each log line holds the relative time and the first four raw channels cast to
                // int, for example 4, 512, 498, 0 and 7 joined by tabs.
                list_values = Long.toString(time) + "\t" +
                        String.format("%s", (int) value.getValuesRaw()[0]) + "\t" +
                        String.format("%s", (int) value.getValuesRaw()[1]) + "\t" +
                        String.format("%s", (int) value.getValuesRaw()[2]) + "\t" +
                        String.format("%s", (int) value.getValuesRaw()[3]);
                list.add(list_values);
            }

            // The log takes the data file's name plus ".txt". A failed log write is only printed
            // and does not stop the save.
            File fileLog = new File(dirFiles + "/" + fileName + ".txt");
            try (FileOutputStream stream = new FileOutputStream(fileLog)) {
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(stream));
                for (int i = 0; i < list.size(); i++) {
                    String s = list.get(i);
                    bw.write(s);
                    bw.newLine();
                }
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        SaveObject fileObject = new SaveObject();
        fileObject.setTime(date);
        fileObject.setDatabaseid(lastInsertId.intValue());
        fileObject.setUserid(user.getId());
        fileObject.setDescription(description);

        List<SaveObject.Row> rowList = new ArrayList<>();
        SaveObject.Row row;

        int count = 0;
        for (Value value : values) {
            // Row is an inner class of SaveObject, so each row is created through fileObject. Rows
            // are numbered from 0 within the slice and store getValues, not the raw values written
            // to the log.
            row = fileObject.new Row();
            row.setIndex(count);
            row.setTime(value.getTime() - time0.getTime());
            row.setValues(value.getValues());
            rowList.add(row);
            count += 1;
        }

        fileObject.setValues(rowList);
        // Shots are rebased to the slice before their results are computed against the slice's
        // values.
        List<Shot> shots = getShotsSave(data.getShots(), data.getValues(), from);
        AnalyzeShot.computeShotResults(shots, values);
        fileObject.setShots(shots);

        // The bytes use standard Java serialization, which load reads back with ObjectInputStream.
        // Changing SaveObject's serialized form affects reading existing files. A failed write
        // removes the database row and the partial file again and reaches the caller.
        byte[] dataSer = SerializationUtils.serialize(fileObject);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(dataSer);
            bufferedOutputStream.flush();
        } catch (IOException e) {
            db.deleteFileBiathlon(lastInsertId.intValue());
            file.delete();
            throw e;
        }


    }

    public static SaveObject load(String path){
        SaveObject saveObject = null;

        try (FileInputStream fileInputStream = new FileInputStream(path)) {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
            // Any read or class error is printed and null is returned, so callers must check for
            // null.
            saveObject = (SaveObject) objectInputStream.readObject();
            objectInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return saveObject;
    }

    public static List<Shot>getShotsSave(List<Shot> shots, List<Value> values, int from){
        Value value0 = values.get(from);
        List<Shot> shotsnew = new ArrayList<>();
        for(Shot shot: shots){
            Shot shotnew = new Shot();
            // A shot's index is its position in the full recording minus from, so a shot at index
            // 120 with from 100 gets 20; a shot whose value is not in the list gets -1 minus from.
            // Its time is likewise relative to the value at from, and only index and time are
            // copied into the new shot.
            int index = values.indexOf(shot.getValue()) - from;
            Value valuenew = new Value();
            valuenew.setIndex(index);
            valuenew.setTime(shot.getValue().getTime()-value0.getTime());
            shotnew.setValue(valuenew);
            shotsnew.add(shotnew);
        }
        return shotsnew;
    }

    public static List<SaveObject.Row> filterButterworth(List<Value> values, double cutoff){
        // A cutoff of zero or below returns an empty list instead of rows.
        if (cutoff <= 0){
            return new ArrayList<>();
        }
        Butterworth butterworth = new Butterworth();
        // A second-order low-pass filter at a sampling rate of 250 with the given cutoff
        // frequency; only channel 0 of each value is kept.
        butterworth.lowPass(2, 250, cutoff);
        List<SaveObject.Row> rowList = new ArrayList<>();
        float value2;
        SaveObject fileObject = new SaveObject();
        SaveObject.Row row;

        for (Value value : values) {
            value2 = value.getValues()[0];
            row = fileObject.new Row();
            row.setTime(value.getTime());
            row.setValues(new float[]{value2});
            rowList.add(row);
        }

        // filter backwards, then forwards
        Collections.reverse(rowList);

        // Together with the reversals around it, this runs the filter over the reversed list and
        // then over the original order, which offsets the phase delay of a single pass. The same
        // filter object, with its state, serves both passes.
        filterButterworth(butterworth, rowList);

        Collections.reverse(rowList);

        filterButterworth(butterworth, rowList);

        return rowList;
    }
    private static void filterButterworth(Butterworth butterworth, List<SaveObject.Row> rowList) {
        float value2;
        for (SaveObject.Row row: rowList) {
            // Each row's single value is replaced by the filter output, in list order.
            value2 = row.getValues()[0];
            value2 = (float) butterworth.filter(value2);
            row.setValues(new float[]{value2});
        }
    }

    public static List<Value> filterButterworthX(List<Value> values, int cutoff){
        Butterworth butterworth = new Butterworth();
        // One forward pass at a sampling rate of 100. Each output goes into the fifth slot of a
        // new five-element array whose other slots are zero, and time and draw time are copied
        // from the input.
        butterworth.lowPass(2, 100, cutoff);
        List<Value> valuesNew = new ArrayList<>();
        float value2;
        Value valueNew;
        float[] values2;

        for (Value value : values) {
            value2 = value.getValues()[0];
            value2 = (float) butterworth.filter(value2);
            values2 = new float[]{0, 0, 0, 0, value2};
            valueNew = new Value();
            valueNew.setTime(value.getTime());
            valueNew.setTimeDraw(value.getTimeDraw());
            valueNew.setValues(values2);
            valuesNew.add(valueNew);
        }
        return valuesNew;
    }
}
