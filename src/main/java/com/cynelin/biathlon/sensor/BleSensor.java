package com.cynelin.biathlon.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A sensor that a GATT service of a device offers: the service with its data characteristic, which
 * notifies, and its configuration characteristic, which switches the measuring on and off.
 */
public abstract class BleSensor<T> {

    private T data;

    public abstract String getServiceUUID();

    public abstract String getDataUUID();

    public abstract String getConfigUUID();

    /**
     * The value written to the configuration characteristic: 1 measures, 0 stops.
     */
    public byte[] getConfigValues(boolean enable) {
        return new byte[]{(byte) (enable ? 1 : 0)};
    }

    protected abstract T parse(BluetoothGattCharacteristic characteristic);

    public T getData() {
        return data;
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        data = parse(characteristic);
    }

    /**
     * Returns true when the read was consumed here: a read of the configuration characteristic has
     * nothing to show.
     */
    public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString().equals(getConfigUUID());
    }

    public abstract String getDataString();

    public abstract String getInertialDataString();
}
