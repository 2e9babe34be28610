/*
 * Holds one scan result: the Bluetooth device, the GATT profile matched from its advertised
 * service UUIDs, and the RSSI from the first sighting.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import ble.profile.GattProfile;

public class ScannedDevice {
    BluetoothDevice device;
    GattProfile profile;
    int rssi;

    /**
     * The name and address getters read through the device, so they throw NullPointerException
     * until setDevice is called.
     */
    public String getDeviceAddress() {
        return this.device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public String getDeviceName() {
        return this.device.getName();
    }

    public int getRssi() {
        return this.rssi;
    }

    public GattProfile getProfile() {
        return profile;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setProfile(GattProfile profile) {
        this.profile = profile;
    }
}
