/*
 * Holds one reader profile's three UUID strings, fixed by a subclass at construction and never
 * changed. The tests use the same values to advertise a profile and to publish its service and
 * characteristics, and BleManagerScanTest looks profiles up by the service value.
 */
package ble.profile;

/**
 * A reader's GATT service and the characteristics that the library writes to (transmit) and
 * gets notifications from (receive). UUIDs are lowercase strings, as BleConfig requires.
 */
public abstract class GattProfile {
    private final String service;
    private final String transmitCharacteristic;
    private final String receiveCharacteristic;

    protected GattProfile(String service, String transmitCharacteristic, String receiveCharacteristic) {
        this.service = service;
        this.transmitCharacteristic = transmitCharacteristic;
        this.receiveCharacteristic = receiveCharacteristic;
    }

    public String getService() {
        return service;
    }

    public String getTransmitCharacteristic() {
        return transmitCharacteristic;
    }

    public String getReceiveCharacteristic() {
        return receiveCharacteristic;
    }

    /**
     * A profile prints as its service UUID, as BleExample's found-device lines show.
     */
    @Override
    public String toString() {
        return service;
    }
}
