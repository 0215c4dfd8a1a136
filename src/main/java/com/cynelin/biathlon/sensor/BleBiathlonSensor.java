/*
 * Decodes the notifications of the biathlon service into a two-value data array and a four-value
 * inertial array, and formats both as text. Each parse replaces both arrays. getData, from
 * BleSensor, returns the latest data array, while the inertial array is kept in this class.
 */
package com.cynelin.biathlon.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The biathlon rifle sensor. Each notification holds six signed 16-bit little-endian numbers: the
 * data array (index 1 is the trigger force) and then the inertial array (indices 1 to 3 are x, y
 * and z).
 */
public class BleBiathlonSensor extends BleSensor<float[]> {

    private static final String UUID_SERVICE = "b1a70001-4c2e-4e61-9d0f-3b1c7e2a6d10";
    private static final String UUID_DATA = "b1a70002-4c2e-4e61-9d0f-3b1c7e2a6d10";
    private static final String UUID_CONFIG = "b1a70003-4c2e-4e61-9d0f-3b1c7e2a6d10";

    /**
     * Holds four zeros until the first notification arrives.
     */
    private float[] inertialData = new float[4];

    public static String getServiceUUIDString() {
        return UUID_SERVICE;
    }

    @Override
    public String getServiceUUID() {
        return UUID_SERVICE;
    }

    @Override
    public String getDataUUID() {
        return UUID_DATA;
    }

    @Override
    public String getConfigUUID() {
        return UUID_CONFIG;
    }

    @Override
    protected float[] parse(BluetoothGattCharacteristic characteristic) {
        // A value shorter than 12 bytes makes the reads below throw BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
        // Each value is a signed short, least significant byte first. For example, bytes 0x10 0x00
        // give 16 and 0xFF 0xFF give -1.
        float[] data = new float[]{buffer.getShort(), buffer.getShort()};
        inertialData = new float[]{buffer.getShort(), buffer.getShort(), buffer.getShort(), buffer.getShort()};
        return data;
    }

    public float[] getInertialData() {
        return inertialData;
    }

    @Override
    public String getDataString() {
        return toString(getData());
    }

    @Override
    public String getInertialDataString() {
        return toString(inertialData);
    }

    private static String toString(float[] values) {
        StringBuilder text = new StringBuilder();
        for (float value : values) {
            // Casting drops any fraction, and single spaces separate the numbers. For example, {0,
            // 512} becomes "0 512" and an empty array gives "".
            text.append(text.length() == 0 ? "" : " ").append((int) value);
        }
        return text.toString();
    }
}
