/*
 * Drives the measurement screen DeviceServicesActivityIke under Robolectric, with the sensor's
 * data shaped by SensorStandIn's rest, fullPull, shot and frame calls. Each test starts from the
 * same setup: an athlete is stored and chosen, the screen opens for the sensor's name and address,
 * the main looper is drained, and only then is the connection accepted. The tests read the
 * screen's state from the connection label, the options menu, the time label, the chart bitmap,
 * the saved files and preferences, the GATT writes and the threads that play tones. Steps inside a
 * test depend on their order, each acting on the screen left by the steps before.
 */
package com.cynelin.biathlon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cynelin.biathlon.data.DatabaseHelper;
import com.cynelin.biathlon.data.MeasureFile;
import com.cynelin.biathlon.demo.DemoHeartRateSensorActivity;
import com.cynelin.biathlon.sensor.BleBiathlonSensor;
import com.cynelin.biathlon.sound.Sound;
import com.cynelin.biathlon.stubs.SensorStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode renders real pixels into the chart bitmap, which Recordings.chartShows
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveMeasurementTest {

    /**
     * These fields are shared by every test and set anew in connectTheSensor before each one.
     */
    private BiathlonApplication application;
    private SensorStandIn sensor;
    private User athlete;
    private ActivityController<DeviceServicesActivityIke> controller;
    private DeviceServicesActivityIke activity;

    @Before
    public void connectTheSensor() throws Exception {
        application = (BiathlonApplication) RuntimeEnvironment.getApplication();
        sensor = new SensorStandIn(application);
        // The athlete is stored in the app's database and set as the current user before the
        // screen opens; the title test expects that athlete's name.
        athlete = Recordings.athlete(application, "Anna", "Zeller");
        application.setUser(athlete);
        Intent intent = new Intent(application, DeviceServicesActivityIke.class)
                .putExtra(DeviceServicesActivityIke.EXTRAS_DEVICE_NAME, SensorStandIn.NAME)
                .putExtra(DeviceServicesActivityIke.EXTRAS_DEVICE_ADDRESS, SensorStandIn.ADDRESS);
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs the work it posted, and the sensor accepts the connection only after that.
        controller = Robolectric.buildActivity(DeviceServicesActivityIke.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        sensor.acceptConnection();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call builds a fresh menu filled by onCreateOptionsMenu, so item visibility reflects the
     * connection state at the time of the call.
     */
    private Menu menu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void connectsEnablesTheSensorAndFollowsTheConnection() {
        // The title puts the last name first.
        assertEquals("Zeller Anna", activity.getActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.connected), text(R.id.connection_state));
        assertTrue(sensor.isMeasuring());
        assertFalse(menu().findItem(R.id.menu_connect).isVisible());
        assertTrue(menu().findItem(R.id.menu_disconnect).isVisible());

        // back from another screen the connection is renewed and the sensor stays on
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensor.isMeasuring());

        // Disconnecting swaps the menu items: connect shows and disconnect hides, and connecting
        // swaps them back.
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.disconnected), text(R.id.connection_state));
        assertTrue(menu().findItem(R.id.menu_connect).isVisible());
        assertFalse(menu().findItem(R.id.menu_disconnect).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_connect);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connected), text(R.id.connection_state));
        // the sensor is switched on again and its data reaches the graph
        assertTrue(sensor.isMeasuring());
        // Five frames arrive before recording and ten during it; the time label then carries a T:
        // value.
        sensor.rest(5);
        ((ToggleButton) activity.findViewById(R.id.buttonRecord)).setChecked(true);
        sensor.rest(10);
        assertTrue(text(R.id.label_time), text(R.id.label_time).startsWith("T: "));
    }

    @Test
    public void calibratesRecordsAShotReplaysAndSavesIt() throws Exception {
        // The zero button is pressed after 100 rest frames and the hundred button after 100
        // full-pull frames; the preferences checked at the end of this test hold the raw readings
        // 1000 and 3000 and the resting x 20 and z 980.
        sensor.rest(100);
        activity.findViewById(R.id.buttonZero).performClick();
        sensor.fullPull(100);
        activity.findViewById(R.id.buttonHundred).performClick();
        sensor.rest(20);

        ToggleButton record = activity.findViewById(R.id.buttonRecord);
        record.setChecked(true);
        sensor.rest(10);
        sensor.shot();
        record.setChecked(false);
        // One shot is recorded over 1.3 s; the pattern accepts either decimal separator.
        assertTrue(text(R.id.label_time), text(R.id.label_time).matches("T: 1[.,]3   S: 1"));

        // The chart has no pixel of this colour until buttonState is switched off.
        assertFalse(Recordings.chartShows(activity, Color.rgb(0, 0, 128)));
        ((ToggleButton) activity.findViewById(R.id.buttonState)).setChecked(false);
        assertTrue(Recordings.chartShows(activity, Color.rgb(0, 0, 128)));

        ((EditText) activity.findViewById(R.id.textDescription)).setText("standing");
        // Saving adds one file for the athlete to the database, and MeasureFile.load reads the
        // recording back from its path.
        activity.findViewById(R.id.buttonSave).performClick();
        FileBiathlon file = new DatabaseHelper(application).loadFilesBiathlon(athlete.getId()).get(0);
        assertEquals("standing", file.getDescription());
        SaveObject saved = MeasureFile.load(file.getFilepath());
        assertEquals(1, saved.getShots().size());
        // 131 samples over 1.3 s means 130 gaps of 10 ms.
        assertEquals(131, saved.getValues().size());
        assertEquals(1_300_000_000L, saved.getTimeMax());
        // the force is in percent of the calibrated range (5 % released), and the shot's pull is
        // corrected so that the shot reads 100 %; the acceleration is taken from its zero
        float[] atShot = saved.getValues().get(saved.getShots().get(0).getValue().getIndex()).getValues();
        assertEquals(100f, atShot[0], 0.5f);
        assertEquals(450f, atShot[1], 0.5f);
        assertEquals(5f, saved.getValues().get(130).getValues()[0], 0.5f);

        // The calibration preferences are read only after the activity has been paused, stopped
        // and destroyed.
        controller.pause().stop().destroy();
        // They are stored in a private preferences file named after the activity.
        SharedPreferences calibration = application.getSharedPreferences("DeviceServicesActivityIke", Context.MODE_PRIVATE);
        assertEquals(1000f, calibration.getFloat("ZeroADC", 0), 0.01f);
        assertEquals(3000f, calibration.getFloat("HundredADC", 0), 0.01f);
        assertEquals(20f, calibration.getFloat("ZeroX", 0), 0.01f);
        assertEquals(980f, calibration.getFloat("ZeroZ", 0), 0.01f);
    }

    @Test
    public void savingWithoutARecordingOrIntoAnUnwritableFolderSaysSo() throws Exception {
        // Pressing save before anything was recorded shows a toast and stores no file row.
        sensor.rest(10);
        activity.findViewById(R.id.buttonSave).performClick();
        assertEquals("Keine Daten aufgenommen", ShadowToast.getTextOfLatestToast());
        assertTrue(new DatabaseHelper(application).loadFilesBiathlon(athlete.getId()).isEmpty());

        ToggleButton record = activity.findViewById(R.id.buttonRecord);
        record.setChecked(true);
        sensor.rest(10);
        record.setChecked(false);
        // a file stands where the measurement folder belongs
        File folder = new File(MeasureFile.getPathData(application), "files");
        // The check passes whether the folder was deleted or never existed, and createNewFile then
        // puts a plain file in its place.
        assertTrue(folder.delete() | !folder.exists());
        assertTrue(folder.createNewFile());
        // Saving now fails: the error toast shows, the save button stays visible, and no row is
        // added.
        activity.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Speichern fehlgeschlagen", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSave).getVisibility());
        assertTrue(new DatabaseHelper(application).loadFilesBiathlon(athlete.getId()).isEmpty());
    }

    @Test
    public void servicesListControlsReachTheSensorAndOpenTheDemo() {
        ExpandableListView list = activity.findViewById(R.id.gatt_services_list);
        ExpandableListAdapter services = list.getExpandableListAdapter();
        // There are two service groups, the sensor's own and the battery's.
        assertEquals(2, services.getGroupCount());
        // the services come in the order the device gives them
        int sensorGroup = ((BluetoothGattService) services.getGroup(0)).getUuid().toString()
                .equals(BleBiathlonSensor.getServiceUUIDString()) ? 0 : 1;
        int batteryGroup = 1 - sensorGroup;
        // The sensor service has two child rows; its group row is named after the app, while the
        // battery row hides its demo button.
        assertEquals(2, services.getChildrenCount(sensorGroup));
        View sensorRow = services.getGroupView(sensorGroup, false, null, list);
        assertEquals(activity.getString(R.string.app_name), ((TextView) sensorRow.findViewById(R.id.name)).getText().toString());
        View batteryRow = services.getGroupView(batteryGroup, false, null, list);
        assertEquals(View.GONE, batteryRow.findViewById(R.id.demo).getVisibility());
        assertEquals("R N", ((TextView) services.getChildView(sensorGroup, 0, false, null, list).findViewById(R.id.modes)).getText().toString());

        BluetoothGatt gatt = sensor.getGatt();
        // The link-update button writes the single byte 1, and checking the box writes the
        // descriptor value that enables notifications.
        sensorRow.findViewById(R.id.buttonLinkUpdate).performClick();
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        ((CheckBox) sensorRow.findViewById(R.id.checkBox)).setChecked(true);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // a click on the active sensor's data leaves it on; one on the battery reads it
        List<String> texts = new ArrayList<>();
        // Collects the text of each ACTION_DATA_AVAILABLE broadcast sent from here on.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                texts.add(intent.getStringExtra(BleService.EXTRA_TEXT));
            }
        }, new IntentFilter(BleService.ACTION_DATA_AVAILABLE));
        // Both groups are expanded so that their children have flat list positions to click.
        list.expandGroup(0);
        list.expandGroup(1);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(sensorGroup, 0)), 0);
        assertTrue(sensor.isMeasuring());
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(batteryGroup, 0)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the battery yields exactly one broadcast, with this text, and the sensor keeps
        // measuring afterwards.
        assertEquals(List.of("W\n57 "), texts);
        assertTrue(sensor.isMeasuring());

        // The demo button opens DemoHeartRateSensorActivity with the sensor's service UUID under
        // SERVICE_UUID.
        sensorRow.findViewById(R.id.demo).performClick();
        Intent demo = shadowOf(activity).getNextStartedActivity();
        assertEquals(DemoHeartRateSensorActivity.class.getName(), demo.getComponent().getClassName());
        assertEquals(BleBiathlonSensor.getServiceUUIDString(), demo.getStringExtra("SERVICE_UUID"));
    }

    @Test
    public void demoShowsTheSensorDataWithTheElapsedTime() {
        // The demo is opened directly with the service UUID, in the same way the demo button opens
        // it.
        Intent intent = new Intent(application, DemoHeartRateSensorActivity.class)
                .putExtra("SERVICE_UUID", BleBiathlonSensor.getServiceUUIDString());
        DemoHeartRateSensorActivity demo = Robolectric.buildActivity(DemoHeartRateSensorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = demo.findViewById(R.id.text);

        // Each frame replaces the text: at rest the first line shows the raw reading 1000, and a
        // later full-pull frame with x offset 150 shows 3000 and raises x from 20 to 170.
        sensor.frame(SensorStandIn.FORCE_REST, 0, 0, 0);
        String first = text.getText().toString();
        assertTrue(first, first.matches("0 1000\n0 20 -30 980\nZeit: \\d+"));
        sensor.rest(5);
        sensor.frame(SensorStandIn.FORCE_FULL, 150, 0, 0);
        String later = text.getText().toString();
        assertTrue(later, later.startsWith("0 3000\n0 170 -30 980\nZeit: "));
        // Five rest frames and one full-pull frame lie between the two readings, and Zeit is
        // expected to grow by 60 across them.
        assertEquals(60, Long.parseLong(later.replaceAll("(?s).*Zeit: ", "")) - Long.parseLong(first.replaceAll("(?s).*Zeit: ", "")));
    }

    /** Waits until a thread plays the tone, or until none does. */
    private static void awaitTone(boolean playing) throws InterruptedException {
        // Polls every 20 ms and gives up after 5 s with an AssertionError that names the state
        // that never came.
        long deadline = System.currentTimeMillis() + 5000;
        while (tonePlaying() != playing) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(playing ? "no tone" : "the tone goes on");
            }
            Thread.sleep(20);
        }
    }

    /**
     * A tone counts as playing while any live thread has Sound.playTone on its stack;
     * Thread.getAllStackTraces gives a snapshot of every live thread.
     */
    private static boolean tonePlaying() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                if (call.getClassName().equals(Sound.class.getName()) && call.getMethodName().equals("playTone")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void tonesFollowTheSettings() throws Exception {
        // commit writes each preference change at once, so the setting is in place before the next
        // frames.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        sensor.rest(100);
        activity.findViewById(R.id.buttonZero).performClick();
        sensor.fullPull(100);
        activity.findViewById(R.id.buttonHundred).performClick();

        // the level tone sounds while the trigger is pulled above the set level
        prefs.edit().putString("play_sound_level_value", "50").putBoolean("play_sound_level", true).commit();
        sensor.rest(20);
        awaitTone(false);
        sensor.fullPull(20);
        awaitTone(true);
        sensor.rest(20);
        awaitTone(false);
        prefs.edit().putBoolean("play_sound_level", false).commit();

        // the tone sounds while recording once it is switched on
        ((ToggleButton) activity.findViewById(R.id.buttonRecord)).setChecked(true);
        sensor.rest(20);
        awaitTone(false);
        prefs.edit().putBoolean("play_sound", true).commit();
        awaitTone(true);
        prefs.edit().putBoolean("play_sound", false).commit();
        awaitTone(false);
    }
}
