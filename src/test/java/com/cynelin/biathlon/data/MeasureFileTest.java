/*
 * Tests MeasureFile: saving a slice of a recording together with its database row and loading it
 * back, rebasing shots onto a slice, and Butterworth filtering of channel 0. The signal helper
 * builds values 10 ms apart with the force in channel 0 of five channels. The save test also
 * checks that a second save for another athlete gets its own file and that loading a missing path
 * yields null.
 */
package com.cynelin.biathlon.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cynelin.biathlon.Data;
import com.cynelin.biathlon.FileBiathlon;
import com.cynelin.biathlon.Recordings;
import com.cynelin.biathlon.SaveObject;
import com.cynelin.biathlon.Shot;
import com.cynelin.biathlon.User;
import com.cynelin.biathlon.Value;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasureFileTest {

    /**
     * Each sample is 10_000_000 ns (10 ms) after the previous one, timeDraw steps by 1000, and
     * only channel 0 carries the given force.
     */
    private static List<Value> signal(float... forces) {
        List<Value> values = new ArrayList<>();
        for (int i = 0; i < forces.length; i++) {
            Value value = new Value();
            value.setTime(i * 10_000_000L);
            value.setTimeDraw(i * 1000L);
            value.setValues(new float[]{forces[i], 0, 0, 0, 0});
            values.add(value);
        }
        return values;
    }

    @Test
    public void savesTheSliceWithItsRowAndLoadsItBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // show_developer is turned on before saving; the test later expects a .txt file next to
        // the saved one.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_developer", true).commit();
        User user = Recordings.athlete(context, "Anna", "Zeller");
        Data data = Recordings.recording(500);
        // Saves samples 100 to 400 of the 500, 300 in all, so the end index is excluded.
        MeasureFile.save(context, user, data, "standing", 100, 400);
        // a save right after it, of another athlete, keeps its own file
        User bert = Recordings.athlete(context, "Bert", "Ameise");
        FileBiathlon next = Recordings.save(context, bert, "prone");
        // The second file must load with Bert's id, so the save above did not share or overwrite
        // it.
        assertEquals(bert.getId(), MeasureFile.load(next.getFilepath()).getUserid());

        FileBiathlon row = new DatabaseHelper(context).loadFilesBiathlon(user.getId()).get(0);
        assertEquals("standing", row.getDescription());
        // Saved files live under getPathData/files and the row stores the full path.
        assertEquals(MeasureFile.getPathData(context) + "/files/" + row.getFilename(), row.getFilepath());

        SaveObject saved = MeasureFile.load(row.getFilepath());
        assertEquals(row.getId(), saved.getDatabaseid());
        assertEquals(user.getId(), saved.getUserid());
        assertEquals("standing", saved.getDescription());
        assertEquals(300, saved.getValues().size());
        // Times are rebased to the slice start, so the last of 300 samples is at 299 × 10 ms.
        assertEquals(0, saved.getValues().get(0).getTime());
        assertEquals(299 * 10_000_000L, saved.getTimeMax());
        Shot shot = saved.getShots().get(0);
        // Within the slice the shot sits at index 150 and 150 × 10 ms = 1.5 s; its result window
        // starts at slice index 50.
        assertEquals(150, shot.getValue().getIndex());
        assertEquals(1_500_000_000L, shot.getValue().getTime());
        assertEquals(50, shot.getResult1000().getStartindex());

        List<String> lines = Files.readAllLines(new File(row.getFilepath() + ".txt").toPath());
        assertEquals(300, lines.size());
        assertTrue(lines.get(1).matches("10000000\t\\d+\t1\t2\t3"));

        assertNull(MeasureFile.load(row.getFilepath() + ".missing"));
    }

    @Test
    public void shotsAreRebasedOnTheSlice() {
        List<Value> values = signal(0, 0, 0, 0, 0);
        Shot inside = new Shot();
        inside.setValue(values.get(3));
        Shot foreign = new Shot();
        foreign.setValue(new Value());
        List<Shot> shots = List.of(inside, foreign);

        // A slice starting at index 1 moves the inside shot from index 3 to 2 and its time to 2 ×
        // 10 ms; a shot whose value is not in the list gets index -2.
        List<Shot> rebased = MeasureFile.getShotsSave(shots, values, 1);
        assertEquals(2, rebased.get(0).getValue().getIndex());
        assertEquals(20_000_000L, rebased.get(0).getValue().getTime());
        assertEquals(-2, rebased.get(1).getValue().getIndex());
    }

    @Test
    public void butterworthFiltersChannelZeroWithoutDelay() {
        // 400 samples alternate between 70 and 10 (mean 40), with 400 added at sample 200 as a
        // spike.
        float[] forces = new float[400];
        for (int i = 0; i < forces.length; i++) {
            forces[i] = (i % 2 == 0 ? 70 : 10) + (i == 200 ? 400 : 0);
        }
        List<Value> values = signal(forces);
        // A cutoff of 0 produces no rows at all.
        assertTrue(MeasureFile.filterButterworth(values, 0).isEmpty());

        List<SaveObject.Row> rows = MeasureFile.filterButterworth(values, 10);
        assertEquals(400, rows.size());
        assertEquals(1, rows.get(0).getValues().length);
        // Filtered rows keep the input sample times and carry one value each.
        assertEquals(values.get(123).getTime(), rows.get(123).getTime());
        // the alternation is filtered out, the peak keeps its place
        assertEquals(40f, rows.get(100).getValues()[0], 1f);
        int peak = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getValues()[0] > rows.get(peak).getValues()[0]) {
                peak = i;
            }
        }
        // The largest filtered value stays at sample 200, so the filter does not shift the signal
        // in time.
        assertEquals(200, peak);

        // filterButterworthX keeps all five channels, puts the filtered force into channel 4, sets
        // channel 0 to 0 and keeps timeDraw.
        List<Value> forward = MeasureFile.filterButterworthX(values, 10);
        assertEquals(5, forward.get(0).getValues().length);
        assertEquals(0f, forward.get(100).getValues()[0], 0f);
        assertEquals(40f, forward.get(100).getValues()[4], 1f);
        assertEquals(values.get(7).getTimeDraw(), forward.get(7).getTimeDraw());
    }
}
