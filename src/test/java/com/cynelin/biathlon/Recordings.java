package com.cynelin.biathlon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.cynelin.biathlon.data.DatabaseHelper;
import com.cynelin.biathlon.data.MeasureFile;
import com.cynelin.biathlon.data.OpenFileActivity;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Makes the athletes and saved measurements that the tests start from, through the app's own
 * database and MeasureFile.save.
 */
public class Recordings {

    /** Samples 10 ms apart whose force swings around 50 %, with one shot at sample 250. */
    public static Data recording(int samples) {
        Data data = new Data();
        for (int i = 0; i < samples; i++) {
            Value value = new Value();
            value.setTime(i * 10_000_000L);
            value.setTimeDraw(value.getTime());
            float force = (float) (50 + 40 * Math.sin(i / 20.0));
            value.setValues(new float[]{force, 1, 2, 3, 0});
            value.setValuesRaw(new float[]{force, 1, 2, 3, 0});
            data.add(value);
        }
        Shot shot = new Shot();
        shot.setValue(data.getValues().get(250));
        shot.getValue().setIndex(250);
        data.getShots().add(shot);
        return data;
    }

    public static User athlete(Context context, String firstname, String lastname) throws Exception {
        DatabaseHelper db = new DatabaseHelper(context);
        db.insertUser(new User(0, firstname, lastname));
        List<User> users = db.getUsers();
        return users.get(users.size() - 1);
    }

    /** Saves a 5 s recording of the athlete and returns its files_table row. */
    public static FileBiathlon save(Context context, User user, String description) throws Exception {
        Data data = recording(500);
        MeasureFile.save(context, user, data, description, 0, data.getValues().size());
        DatabaseHelper db = new DatabaseHelper(context);
        return db.loadFileBiathlon((int) db.getLastInsertId("files_table"));
    }

    /** Opens the saved measurements, with the rows of the first athlete's files laid out. */
    public static OpenFileActivity openFiles() {
        OpenFileActivity activity = Robolectric.setupActivity(OpenFileActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** True when the measurement screen's chart has a pixel of the colour. */
    public static boolean chartShows(Activity activity, int color) {
        Bitmap chart = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageChart)).getDrawable()).getBitmap();
        for (int x = 0; x < chart.getWidth(); x++) {
            for (int y = 0; y < chart.getHeight(); y++) {
                if (chart.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }
}
