/*
 * Runs the library end to end under Robolectric with one ReaderStandIn per profile and prints the
 * results. It prepares the phone by hand and prints whatever the first scan, made before the
 * permissions are granted, throws. It then queues each reader's reply and advertisement, scans,
 * lets the scan time out on the main looper, and connects to each found device in turn, printing
 * that reader's log. Advertisements must be queued before scan, since the scanner hands them out
 * when a scan starts.
 */
package ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ble.profile.PrimaryProfile;
import ble.profile.SecondaryProfile;

import java.time.Duration;

/**
 * The app's part, run in Robolectric with two reader stand-ins: mvn -q test -Dtest=BleExample.
 * It checks nothing; the tests do.
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {

    @Test
    public void run() throws Exception {
        // The phone's part: an ANDROID_ID, Bluetooth on, LE supported.
        Application application = RuntimeEnvironment.getApplication();
        // This ANDROID_ID is what the secondary reader receives as its id.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        BleManager manager = new BleManager(application, "example");
        manager.initialize();
        // The primary reader is sent this id, as bc0a after the length bytes, per
        // BleManagerConnectTest.
        manager.setDeviceId(0xABC);

        try {
            manager.scan(10);
        } catch (Exception e) {
            System.out.println("scan before the permissions are granted: " + e);
        }
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        ReaderStandIn primary = new ReaderStandIn("00:11:22:33:44:01", "Primary reader", new PrimaryProfile());
        // A 20-byte reply: frame 0000 carries the 0014 length and 14 bytes, and frame 0001 carries
        // the last 6.
        primary.reply("000000142122232425262728292a2b2c2d2e0000", "00012f30313233340000");
        ReaderStandIn secondary = new ReaderStandIn("00:11:22:33:44:02", "Secondary reader", new SecondaryProfile());
        // The first frame is MORE and the second LAST; the link stays up until the LAST frame.
        secondary.reply("01000000aabbcc00", "0400010011223300");
        primary.advertise(-55);
        secondary.advertise(-70);

        manager.scan(10);
        for (ScannedDevice device : manager.getScannedDevices()) {
            System.out.println("found " + device.getDeviceName() + " " + device.getDeviceAddress()
                    + " rssi " + device.getRssi() + " profile " + device.getProfile());
        }
        // Ten seconds of main-looper time let the scan's own timeout end it before any connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        for (ScannedDevice device : manager.getScannedDevices()) {
            ReaderStandIn reader = device.getDeviceAddress().equals(primary.device.getAddress()) ? primary : secondary;
            manager.connect(device);
            // Writes reach the reader only as the main looper runs, so idling here lets the
            // request, the reply and the acknowledgement happen before the log is printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(device.getDeviceName() + ", what happened on the link:");
            for (String event : reader.log) {
                System.out.println("  " + event);
            }
        }
    }
}
