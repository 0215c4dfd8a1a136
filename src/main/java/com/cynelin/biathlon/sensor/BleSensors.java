package com.cynelin.biathlon.sensor;

import java.util.HashMap;
import java.util.Map;

/**
 * The sensors the app knows, one for each GATT service.
 */
public class BleSensors {

    private static final Map<String, BleSensor<?>> SENSORS = new HashMap<>();

    static {
        BleSensor<?> biathlon = new BleBiathlonSensor();
        SENSORS.put(biathlon.getServiceUUID(), biathlon);
    }

    /**
     * Returns the sensor of the service, or null for a service the app does not know.
     */
    public static BleSensor<?> getSensor(String serviceUuid) {
        return SENSORS.get(serviceUuid);
    }
}
