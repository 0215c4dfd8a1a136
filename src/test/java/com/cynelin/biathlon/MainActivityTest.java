/*
 * Checks the start screen's routes: its two buttons open the athlete list and the saved
 * measurements. A sensor found by the scan opens the measurement screen once an athlete is chosen,
 * and the athlete list before that. Each route is read from the next intent the activity started.
 */
package com.cynelin.biathlon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.biathlon.data.OpenFileActivity;
import com.cynelin.biathlon.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenOpensAthletesAndSavedMeasurements() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.buttonLogin).performClick();
        Intent athletes = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), athletes.getComponent().getClassName());

        activity.findViewById(R.id.buttonLoad).performClick();
        Intent files = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenFileActivity.class.getName(), files.getComponent().getClassName());
    }

    @Test
    public void scannedSensorOpensItsMeasurementOnceAnAthleteIsChosen() throws Exception {
        BiathlonApplication application = (BiathlonApplication) RuntimeEnvironment.getApplication();
        // Both Bluetooth permissions are granted before the activity is set up and the sensor
        // advertises.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        SensorStandIn sensor = new SensorStandIn(application);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Two adverts from one sensor give a single list row showing its name and address.
        sensor.advertise();
        sensor.advertise();

        ListView devices = activity.findViewById(R.id.listview_devices);
        assertEquals(1, devices.getCount());
        assertEquals(SensorStandIn.NAME, ((TextView) devices.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        assertEquals(SensorStandIn.ADDRESS, ((TextView) devices.getChildAt(0).findViewById(R.id.device_address)).getText().toString());

        // With no athlete chosen, a click on the sensor opens the athlete list instead.
        shadowOf(devices).performItemClick(0);
        assertEquals(UserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        application.setUser(Recordings.athlete(application, "Anna", "Zeller"));
        // Once an athlete is set, the same click opens the measurement screen with the sensor's
        // address and name as extras.
        shadowOf(devices).performItemClick(0);
        Intent measure = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceServicesActivityIke.class.getName(), measure.getComponent().getClassName());
        assertEquals(SensorStandIn.ADDRESS, measure.getStringExtra(DeviceServicesActivityIke.EXTRAS_DEVICE_ADDRESS));
        assertEquals(SensorStandIn.NAME, measure.getStringExtra(DeviceServicesActivityIke.EXTRAS_DEVICE_NAME));
    }
}
