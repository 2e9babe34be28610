/*
 * Every method holds the object's lock, so adds, lookups and copies never interleave. getDevices
 * hands out a copy, so a caller iterating it is unaffected by later adds. addDevice keeps
 * duplicates; containsAddress lets a caller test an address first.
 */
package ble;

import java.util.ArrayList;

/**
 * The devices found by a scan, in the order they were found.
 */
public class DeviceList {

    private final ArrayList<ScannedDevice> devices = new ArrayList<>();

    public synchronized void addDevice(ScannedDevice device) {
        devices.add(device);
    }

    public synchronized boolean containsAddress(String address) {
        for (ScannedDevice device : devices) {
            if (device.getDeviceAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    public synchronized ArrayList<ScannedDevice> getDevices() {
        return new ArrayList<>(devices);
    }
}
