/*
 * Opens a saved recording of one athlete in DeviceServicesActivityIke and checks what the chart
 * draws, by looking for the raw and filtered line colours through Recordings.chartShows. One test
 * moves the seek bar and the filter cutoff and resets; the other changes the lines setting in
 * MeasureSettings and checks that the open measurement follows it after a reset. Native graphics
 * mode is needed so that drawn pixels can be read back.
 */
package com.cynelin.biathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.SeekBar;

import com.cynelin.biathlon.settings.MeasureSettings;
import com.cynelin.biathlon.stubs.SensorStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewTest {

    /**
     * Colours the tests search the chart for; RAW marks the unfiltered line and FILTERED the
     * filtered one.
     */
    private static final int RAW = Color.rgb(255, 0, 128);
    private static final int FILTERED = Color.rgb(0, 0, 128);

    private DeviceServicesActivityIke activity;

    @Before
    public void openSavedFile() throws Exception {
        // Created before the activity is built, which then finds it in place of a real sensor.
        new SensorStandIn(RuntimeEnvironment.getApplication());
        User user = Recordings.athlete(RuntimeEnvironment.getApplication(), "Anna", "Zeller");
        FileBiathlon file = Recordings.save(RuntimeEnvironment.getApplication(), user, "prone, 5 shots");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceServicesActivityIke.class)
                .putExtra("fileName", file.getFilepath()).putExtra("shortFileName", file.getFilename());
        // setup() runs the activity through create, start and resume; idling afterwards lets
        // drawing that was posted to the main looper finish.
        activity = Robolectric.buildActivity(DeviceServicesActivityIke.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheWholeFileAndRedrawsOnSeekCutoffAndReset() {
        assertEquals("Zeller Anna", activity.getActionBar().getTitle().toString());
        EditText description = activity.findViewById(R.id.textDescription);
        assertEquals("prone, 5 shots", description.getText().toString());
        // The description is shown but cannot take focus, so it cannot be edited on this screen.
        assertFalse(description.isFocusable());
        assertTrue(Recordings.chartShows(activity, RAW));
        assertTrue(Recordings.chartShows(activity, FILTERED));

        SeekBar seek = activity.findViewById(R.id.seekBar);
        // A maximum of 29 is what this recording gives the seek bar.
        assertEquals(29, seek.getMax());
        ((SeekBar) activity.findViewById(R.id.seekBarFilterCutoffFrequency)).setProgress(5);
        assertTrue(Recordings.chartShows(activity, FILTERED));
        // Seek position and cutoff are both changed before the reset, so the reset must redraw
        // from a changed state.
        seek.setProgress(10);
        ((SeekBar) activity.findViewById(R.id.seekBarFilterCutoffFrequency)).setProgress(8);
        activity.findViewById(R.id.buttonResetGraphSeeking).performClick();
        assertTrue(Recordings.chartShows(activity, RAW));
    }

    @Test
    public void aChangedLinesSettingReachesTheOpenMeasurement() {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // Clicking the menu item only queues an intent; Robolectric launches nothing, so the test
        // builds its own MeasureSettings below.
        assertEquals(MeasureSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MeasureSettings settings = Robolectric.setupActivity(MeasureSettings.class);

        ((ListPreference) settings.findPreference("value_lines_online")).setValue("1");
        activity.findViewById(R.id.buttonResetGraphSeeking).performClick();
        assertTrue(Recordings.chartShows(activity, RAW));
        assertFalse(Recordings.chartShows(activity, FILTERED));

        ((ListPreference) settings.findPreference("value_lines_online")).setValue("4");
        activity.findViewById(R.id.buttonResetGraphSeeking).performClick();
        assertTrue(Recordings.chartShows(activity, FILTERED));
    }
}
