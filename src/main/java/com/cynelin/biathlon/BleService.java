package com.cynelin.biathlon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.cynelin.biathlon.sensor.BleSensor;
import com.cynelin.biathlon.sensor.BleSensors;

import java.util.List;

/**
 * Bound service owning at most one BluetoothGatt at a time. It turns GATT callbacks into
 * broadcasts keyed by the action constants below.
 */
public class BleService extends Service {

    private static final String TAG = "BleService";

    /**
     * Action and extra names start with this package name, so they differ from other apps'
     * actions.
     */
    private static final String INTENT_PREFIX = BleService.class.getPackage().getName();

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public final static String ACTION_GATT_CONNECTED = INTENT_PREFIX + ".ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + ".ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = INTENT_PREFIX + ".ACTION_DATA_AVAILABLE";

    public final static String EXTRA_SERVICE_UUID = INTENT_PREFIX + ".EXTRA_SERVICE_UUID";
    /**
     * Receivers must read this extra through the constant, because its text does not match its
     * name.
     */
    public final static String EXTRA_CHARACTERISTIC_UUID = INTENT_PREFIX + ".EXTRA_CHARACTERISTIC_UUI";
    public final static String EXTRA_DATA = INTENT_PREFIX + ".EXTRA_DATA";
    public final static String EXTRA_TEXT = INTENT_PREFIX + ".EXTRA_TEXT";

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;

    private String deviceAddress;
    private int connectionState = STATE_DISCONNECTED;

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * With a sensor registered for the service UUID, the text is the sensor's data string and its
     * inertial string on two lines. Otherwise it is the raw bytes as text plus a hex dump: {0x41,
     * 0x0A} gives "A\n" followed by "\n41 0A ". With a null or empty value, the intent is still
     * sent, without EXTRA_TEXT.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        intent.putExtra(EXTRA_SERVICE_UUID, characteristic.getService().getUuid().toString());
        intent.putExtra(EXTRA_CHARACTERISTIC_UUID, characteristic.getUuid().toString());

        // Check to see if any sensor should process the input into custom data.
        BleSensor sensor = BleSensors.getSensor(characteristic.getService().getUuid().toString());
        if (sensor != null) {

            // Let the sensor process the acquired raw data.
            sensor.onCharacteristicChanged(characteristic);

            // The sensor must process the characteristic before its strings are read, or they
            // would describe the previous value.
            final String data = sensor.getDataString();

            final String built = data + "\n" + sensor.getInertialDataString();

            intent.putExtra(EXTRA_TEXT, built);
            sendBroadcast(intent);
            return;
        }

        // Attempt to broadcast default data.
        // Carry on if data is null or empty.
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {

            final StringBuilder stringBuilder = new StringBuilder(data.length);

            for (byte byteChar : data) {
                // %X formats a negative byte as unsigned, so 0xFF prints as "FF" and each byte
                // takes two digits.
                stringBuilder.append(String.format("%02X ", byteChar));
            }

            intent.putExtra(EXTRA_TEXT, new String(data) + "\n" + stringBuilder.toString());
        }
        sendBroadcast(intent);
    }

    /**
     * Only clients in the same process can cast the binder to LocalBinder and reach this instance.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Close whenever the service is unbound.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Changes are queued on the executor and then run against the current connection. Nothing
     * happens when a null sensor is passed or no connection exists.
     */
    public void enableSensor(BleSensor<?> sensor, boolean enabled) {

        if (sensor == null) {
            return;
        }

        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        executor.enable(sensor, enabled);
        executor.execute(gatt);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            // Must succeed before connect. The manager is fetched once and cached, but the adapter
            // is read again on each call.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        if (adapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress) && gatt != null) {
            // Same address with a live connection object: reconnect through it instead of opening
            // a second one.
            Log.d(TAG, "Trying to use an existing BluetoothGatt for connection.");
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT);
            if (gatt.connect()) {
                connectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        gatt = device.connectGatt(this, false, executor);
        // executor is the callback for this connection, so every GATT event reaches the overrides
        // below.
        Log.d(TAG, "Trying to create a new connection.");
        // The address is stored only after connectGatt, so the reuse check above matches only a
        // connection that was opened.
        deviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT);
        gatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Repeat calls return early. Setting gatt to null makes the next connect open a new
        // connection.
        if (gatt == null) {
            return;
        }
        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT);
        gatt.close();
        gatt = null;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT);
        gatt.readCharacteristic(characteristic);
    }

    /**
     * Each override calls super first, so the base executor receives every event before any
     * broadcast is sent.
     */
    private final BluetoothGattExecutor executor = new BluetoothGattExecutor() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                connectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "Connected to GATT server.");

                // Attempts to discover services after successful connection.
                BleService.this.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT);
                // Service discovery is requested only after a connection is reported. Its result
                // arrives in onServicesDiscovered.
                Log.i(TAG, "Attempting to start service discovery:" + BleService.this.gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only connected and disconnected states produce broadcasts; intermediate states
                // are ignored.
                intentAction = ACTION_GATT_DISCONNECTED;
                connectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");

                broadcastUpdate(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                BleSensor sensor = BleSensors.getSensor(characteristic.getService().getUuid().toString());

                if (sensor == null) {
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                    return;
                }
                // A sensor returning true has consumed the read, and no broadcast is sent. Without
                // a sensor, or on false, the raw value is broadcast.
                if (!sensor.onCharacteristicRead(characteristic)) {
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications are always broadcast; any sensor parsing happens inside
            // broadcastUpdate.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    /**
     * Write to a given char.
     */
    public void updateSensor(BleSensor<?> sensor) {

        if (sensor == null) {
            return;
        }

        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        executor.update(sensor);
        executor.execute(gatt);
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when there is no connection.
        if (gatt == null) return null;

        return gatt.getServices();
    }
}
