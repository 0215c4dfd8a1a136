/*
 * Stand-in of the biathlon rifle sensor, a device that can't be had here. It plays the sensor through
 * Robolectric's Bluetooth shadows: it answers the app's scan with the device, accepts the connection,
 * offers the sensor's GATT service and a battery service, acknowledges the app's writes (the shadows answer them) and sends
 * the measuring notifications frame by frame, advancing the app's clock between frames. Its frames
 * come from a small series it computes: rest, a trigger pull, the shot and the release.
 */
package com.cynelin.biathlon.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.cynelin.biathlon.BleService;
import com.cynelin.biathlon.sensor.BleBiathlonSensor;
import com.cynelin.biathlon.sensor.BleSensor;
import com.cynelin.biathlon.sensor.BleSensors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SensorStandIn {

    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "Biathlon Sensor";

    /** Raw trigger force at rest and at the full pull that calibrates 100 %. */
    public static final int FORCE_REST = 1000;
    public static final int FORCE_FULL = 3000;
    /** Raw acceleration at rest (x, y, z). */
    private static final int[] ACCEL_REST = {20, -30, 980};
    private static final long FRAME_MS = 10;
    public static final byte BATTERY_LEVEL = 87;

    private final BluetoothAdapter adapter;
    private final BluetoothGattService service;
    private final BluetoothGattService battery;
    private final BluetoothGattCharacteristic data;
    private final BluetoothGattCharacteristic config;
    private long nextFrameAt;

    /**
     * Switches the Bluetooth adapter on and, as the Android host would, binds the app's BleService
     * for whoever binds it (Robolectric creates no bound service by itself).
     */
    public SensorStandIn(Application application) {
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // a notification waits for the screen's next frame, which takes 1 ms of the app's clock
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        BleService bleService = Robolectric.buildService(BleService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BleService.class), bleService.onBind(null));

        BleSensor<?> sensor = BleSensors.getSensor(BleBiathlonSensor.getServiceUUIDString());
        service = new BluetoothGattService(UUID.fromString(sensor.getServiceUUID()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(UUID.fromString(sensor.getDataUUID()),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        config = new BluetoothGattCharacteristic(UUID.fromString(sensor.getConfigUUID()),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        config.setValue(new byte[]{0});
        service.addCharacteristic(data);
        service.addCharacteristic(config);

        // the standard battery service, with the level in percent
        battery = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
                UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{BATTERY_LEVEL});
        battery.addCharacteristic(level);
    }

    public BluetoothDevice getDevice() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        return device;
    }

    /** Answers every running scan with the sensor. */
    public void advertise() {
        ScanResult result = new ScanResult(getDevice(), null, -50, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** The connection the app opened to the sensor, or null. */
    public BluetoothGatt getGatt() {
        List<BluetoothGatt> gatts = shadowOf(getDevice()).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Accepts the app's connection and offers the service; the app then discovers it. */
    public void acceptConnection() {
        BluetoothGatt gatt = getGatt();
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
    }

    public void dropConnection() {
        shadowOf(getGatt()).notifyDisconnection(ADDRESS);
        idle();
    }

    /** True once the app switched the measuring on and subscribed to the notifications. */
    public boolean isMeasuring() {
        return config.getValue()[0] == 1 && Arrays.equals(data.getDescriptors().get(0).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** The rifle held still, trigger released. */
    public void rest(int frames) {
        for (int i = 0; i < frames; i++) {
            frame(FORCE_REST, 0, 0, 0);
        }
    }

    /** The trigger pulled fully, the rifle still. */
    public void fullPull(int frames) {
        for (int i = 0; i < frames; i++) {
            frame(FORCE_FULL, 0, 0, 0);
        }
    }

    /**
     * One shot: the trigger is pulled to 80 % while aiming moves the rifle, the shot jolts it, and
     * the trigger is released to 5 %.
     */
    public void shot() {
        int pulled = FORCE_REST + (FORCE_FULL - FORCE_REST) * 80 / 100;
        int released = FORCE_REST + (FORCE_FULL - FORCE_REST) * 5 / 100;
        for (int i = 0; i < 50; i++) {
            frame(FORCE_REST + (pulled - FORCE_REST) * i / 49, 150, 0, 0);
        }
        frame(pulled, 450, 0, 0);
        for (int i = 0; i < 20; i++) {
            frame(pulled, 150, 0, 0);
        }
        for (int i = 0; i < 50; i++) {
            frame(released, 0, 0, 0);
        }
    }

    /**
     * Sends one notification, 10 ms after the last one, when the app subscribed: the data array
     * (0, force) and the inertial array (0, x, y, z) as signed 16-bit little-endian numbers.
     */
    public void frame(int force, int dx, int dy, int dz) {
        long wait = nextFrameAt - SystemClock.uptimeMillis();
        if (wait > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        }
        nextFrameAt = SystemClock.uptimeMillis() + FRAME_MS;
        if (isMeasuring()) {
            ByteBuffer value = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            value.putShort((short) 0).putShort((short) force).putShort((short) 0)
                    .putShort((short) (ACCEL_REST[0] + dx)).putShort((short) (ACCEL_REST[1] + dy))
                    .putShort((short) (ACCEL_REST[2] + dz));
            data.setValue(value.array());
            shadowOf(getGatt()).getGattCallback().onCharacteristicChanged(getGatt(), data);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
