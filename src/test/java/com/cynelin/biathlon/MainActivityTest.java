package com.cynelin.biathlon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cynelin.biathlon.data.OpenFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
