/*
 * String constants for the analytics event names, grouped by what they concern: start and stop, a
 * found device and its connection state, and characteristic writes, plus the top-level BLE_ID
 * name.
 */
package ble.analytics;

/**
 * Names of the analytics events that the library records.
 */
public final class Events {
    public static final String BLE_ID = "BleId";

    public static final class Start {
        public static final String EVENT = "Start";
    }

    public static final class Stop {
        public static final String EVENT = "Stop";
    }

    public static final class Device {
        public static final String FOUND = "DeviceFound";
        public static final String CONNECTION_STATE = "DeviceConnectionState";
    }

    public static final class Characteristic {
        public static final String WRITE = "CharacteristicWrite";
    }
}
