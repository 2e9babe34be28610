/*
 * Receives BLE scan results and adds each new device to the shared DeviceList, logging each one to
 * App Center. Results with no device, a repeated address or, when nameFilter is set, a
 * non-matching name are skipped. The first advertised service UUID that matches a registered
 * profile becomes the device's profile. The listener must be set before results arrive, as
 * onScanResult uses it without a null check.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.microsoft.appcenter.analytics.Analytics;

import ble.BleConfig.ServiceRegistry;
import ble.analytics.Events;
import ble.profile.GattProfile;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceScanCallback extends ScanCallback {

    DeviceList listener;
    /**
     * A case-insensitive name prefix; null or empty turns name filtering off. Nothing in this
     * class assigns it.
     */
    String nameFilter;

    private String tag;
    private final ReentrantLock lock = new ReentrantLock();

    public DeviceScanCallback(String tagId){
        tag = tagId +" - " + DeviceScanCallback.class.getSimpleName();
    }

    public DeviceList getListener() {
        return this.listener;
    }

    public void setListener(DeviceList listener) {
        this.listener = listener;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        super.onScanResult(callbackType, result);

        if (result.getDevice() == null) {
            return;
        }

        //filter out weak signals
        if (result.getRssi() < Integer.MIN_VALUE)
            return;

        BluetoothDevice device = result.getDevice();

        //filter out with name
        if (nameFilter != null && nameFilter.length() > 0
                && (device == null
                || !device.getName().toLowerCase().startsWith(nameFilter.toLowerCase()))) {
            return;
        }

        String bleDeviceLog = "Found device: " + result.getDevice().getName() + " Address: " + result.getDevice().getAddress() + " Rssi: " + result.getRssi();

        //already added, ignore
        if(listener.containsAddress(device.getAddress()))
            return;

        // Stays null when no advertised UUID matches, and the device is still added with a null
        // profile.
        GattProfile deviceProfile = null;
        List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
        for (ParcelUuid uuid : uuids) {
            UUID supportedUuid = uuid.getUuid();
            if (supportedUuid == null)
                continue;

            // UUID.toString gives lowercase hex, and findService compares exact strings, so a
            // match needs getService in that form.
            deviceProfile = ServiceRegistry.findService(supportedUuid.toString());
            if (deviceProfile != null) {
                //profile found, break
                break;
            }
        }

        // The lock covers building, adding and logging the entry; the duplicate check above runs
        // before it is taken.
        lock.lock();
        try {
            final ScannedDevice scannedDevice = new ScannedDevice();
            scannedDevice.setDevice(device);
            scannedDevice.setRssi(result.getRssi());
            scannedDevice.setProfile(deviceProfile);
            listener.addDevice(scannedDevice);

            Analytics.trackEvent(Events.Device.FOUND, new HashMap<String, String>(){{
                put("Name", scannedDevice.getDevice().getName());
                put("Address", scannedDevice.getDevice().getAddress());
                put("Rssi", scannedDevice.getRssi() + "");
                // Concatenation uses the profile's toString, or "null" when no profile matched.
                put("ServiceUUID", scannedDevice.getProfile() + "");
            }});

        } finally {
            lock.unlock();
        }

    }
}
