/*
 * Queues the GATT writes that switch sensors on and off and runs them one at a time. enable and
 * update only add actions to the queue, so callers must call execute afterwards to start them.
 * execute takes actions until one starts a write, and currentAction marks that write as
 * outstanding. The write callbacks clear currentAction and call execute again, so the queue drains
 * only while this object receives the connection's write callbacks. enabledSensors is shared state
 * that update reads to choose the value it writes.
 */
package com.cynelin.biathlon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.cynelin.biathlon.sensor.BleSensor;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

/**
 * Queues the GATT operations that switch sensors and runs them one at a time: a GATT connection
 * takes a single outstanding write, so each write callback starts the next operation.
 */
public class BluetoothGattExecutor extends BluetoothGattCallback {

    /**
     * The standard Client Characteristic Configuration descriptor; writing to it tells the device
     * itself to send or stop notifications.
     */
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * One GATT operation. Returns true when it started a write whose callback is awaited.
     */
    public interface ServiceAction {
        boolean execute(BluetoothGatt gatt);
    }

    private final LinkedList<ServiceAction> queue = new LinkedList<>();
    /**
     * Changes as soon as enable is called, before the queued writes run, so an update queued later
     * already writes the new on or off value.
     */
    private final Set<BleSensor<?>> enabledSensors = new HashSet<>();
    /**
     * Non-null exactly while a started write awaits its callback.
     */
    private ServiceAction currentAction;

    /**
     * Enabling writes the configuration, then turns the notifications on; disabling undoes both in
     * reverse order.
     */
    public void enable(BleSensor<?> sensor, boolean enable) {
        // Only queues the two actions; nothing reaches the device until execute runs.
        if (enable) {
            enabledSensors.add(sensor);
            queue.add(writeConfig(sensor, true));
            queue.add(notify(sensor, true));
        } else {
            enabledSensors.remove(sensor);
            queue.add(notify(sensor, false));
            queue.add(writeConfig(sensor, false));
        }
    }

    /**
     * Writes the sensor's configuration again.
     */
    public void update(BleSensor<?> sensor) {
        // For example, a sensor enabled earlier gets {1} written, while one never enabled or since
        // disabled gets {0}.
        queue.add(writeConfig(sensor, enabledSensors.contains(sensor)));
    }

    public void execute(BluetoothGatt gatt) {
        // A write is outstanding, so the write callback will resume the queue.
        if (currentAction != null) {
            return;
        }
        while (!queue.isEmpty()) {
            currentAction = queue.poll();
            // An action that returns false is dropped and the loop tries the next one. This
            // happens when the service, characteristic or descriptor is missing, or when the write
            // was not started.
            if (currentAction.execute(gatt)) {
                return;
            }
            currentAction = null;
        }
    }

    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, BleSensor<?> sensor, String uuid) {
        BluetoothGattService service = gatt.getService(UUID.fromString(sensor.getServiceUUID()));
        // Null when the device offers no such service, and the action that asked then returns
        // false.
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    private static ServiceAction writeConfig(final BleSensor<?> sensor, final boolean enable) {
        return new ServiceAction() {
            @Override
            public boolean execute(BluetoothGatt gatt) {
                BluetoothGattCharacteristic config = getCharacteristic(gatt, sensor, sensor.getConfigUUID());
                if (config == null) {
                    return false;
                }
                config.setValue(sensor.getConfigValues(enable));
                // False when the stack did not start the write, so no callback will come and
                // execute moves on.
                return gatt.writeCharacteristic(config);
            }
        };
    }

    private static ServiceAction notify(final BleSensor<?> sensor, final boolean enable) {
        return new ServiceAction() {
            @Override
            public boolean execute(BluetoothGatt gatt) {
                BluetoothGattCharacteristic data = getCharacteristic(gatt, sensor, sensor.getDataUUID());
                if (data == null) {
                    return false;
                }
                // Changes only how this phone dispatches notifications; the descriptor write below
                // switches the device.
                gatt.setCharacteristicNotification(data, enable);
                BluetoothGattDescriptor descriptor = data.getDescriptor(CLIENT_CONFIGURATION);
                if (descriptor == null) {
                    return false;
                }
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }
        };
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The status is not checked, so the next action runs whether or not this write succeeded.
        currentAction = null;
        execute(gatt);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        currentAction = null;
        execute(gatt);
    }
}
