package com.cynelin.biathlon.demo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cynelin.biathlon.BleService;
import com.cynelin.biathlon.sensor.BleSensor;
import com.cynelin.biathlon.sensor.BleSensors;

/**
 * Base of the demo screens: while in the foreground it takes the data broadcasts of BleService for
 * the service it was started with (extra "SERVICE_UUID") and hands each to onDataRecieved.
 */
public abstract class DemoSensorActivity extends Activity {

    public abstract void onDataRecieved(BleSensor<?> sensor, String text);

    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String serviceUuid = getIntent().getStringExtra("SERVICE_UUID");
            if (serviceUuid != null && serviceUuid.equals(intent.getStringExtra(BleService.EXTRA_SERVICE_UUID))) {
                onDataRecieved(BleSensors.getSensor(serviceUuid), intent.getStringExtra(BleService.EXTRA_TEXT));
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(dataReceiver, new IntentFilter(BleService.ACTION_DATA_AVAILABLE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(dataReceiver);
    }
}
