/*
 * Checks scan's refusals, the scan it starts, its timeout, and how results become the
 * scanned-device list. The first test clears each precondition in turn, then inspects the one
 * active scan on the shadow scanner and shows that a cancelled scan's timeout cannot end the next
 * one. The second feeds results straight into the registered scan callback. It checks that each
 * address is listed once, in arrival order, with the RSSI and profile from its first result, and
 * with no profile when none of its services is known.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.rosslare.blelib.exceptions.AccessFineNoPermission;
import com.rosslare.blelib.exceptions.BluetoothNotEnabled;
import com.rosslare.blelib.exceptions.BluetoothNotSupported;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import ble.BleConfig.ServiceRegistry;
import ble.profile.PrimaryProfile;
import ble.profile.SecondaryProfile;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleManagerScanTest {

    /**
     * A service UUID that no profile registers, for results whose profile is expected to be null.
     */
    private static final String UNKNOWN_SERVICE = "00001234-0000-1000-8000-00805f9b34fb";

    @Test
    public void scanChecksItsPreconditionsThenRunsAFilteredScanUntilItsTimeout() throws Exception {
        Application application = ReaderStandIn.preparePhone("0123456789abcdef");
        BleManager manager = new BleManager(application, "test");
        // With Bluetooth reported unsupported at initialize, scan throws BluetoothNotSupported;
        // initialize runs again once support is back.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        manager.initialize();
        assertThrows(BluetoothNotSupported.class, () -> manager.scan(10));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        manager.initialize();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertThrows(BluetoothNotEnabled.class, () -> manager.scan(10));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth on but BLUETOOTH_SCAN denied, scan throws AccessFineNoPermission.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertThrows(AccessFineNoPermission.class, () -> manager.scan(10));

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        manager.scan(10);

        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Exactly one scan is active, in low-power mode, with one service filter per
        // ServiceRegistry UUID in registry order.
        assertEquals(1, scanner.getActiveScans().size());
        ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings().getScanMode());
        List<String> filtered = new ArrayList<>();
        for (ScanFilter filter : scan.scanFilters()) {
            filtered.add(filter.getServiceUuid().toString());
        }
        assertEquals(ServiceRegistry.getServiceUuids(), filtered);

        // a scan cancelled early leaves no stop behind for the next one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        manager.cancelScan();
        manager.scan(10);
        // The first scan was cancelled at 5 s, and its 10 s timeout would fall 5 s into the new
        // scan. The scan still being active 9 s in shows that the old timeout did nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, scanner.getActiveScans().size());
        // The new scan's own timeout ends it exactly 10 s after it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void scannedDevicesListEachAddressOnceWithItsFirstRssiAndProfile() throws Exception {
        BleManager manager = new BleManager(ReaderStandIn.preparePhone("0123456789abcdef"), "test");
        manager.initialize();
        ReaderStandIn primary = new ReaderStandIn("00:11:22:33:44:01", "Primary", new PrimaryProfile());
        ReaderStandIn secondary = new ReaderStandIn("00:11:22:33:44:02", "Secondary", new SecondaryProfile());

        // Queued before scan, so this -50 result is the first one seen for the primary.
        primary.advertise(-50);
        manager.scan(10);
        // Calling the registered callback directly delivers results while the scan runs.
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A second result for the primary's address, at -70; the list must keep one entry with
        // -50.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ReaderStandIn.scanResult(primary.device, -70, primary.profile.getService()));
        // The unknown UUID comes before the secondary's own, yet its profile is still found.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ReaderStandIn.scanResult(secondary.device, -65, UNKNOWN_SERVICE, secondary.profile.getService()));
        // A third address that advertises only the unknown service.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ReaderStandIn.scanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:03"), -80, UNKNOWN_SERVICE));

        List<ScannedDevice> devices = manager.getScannedDevices();
        // Three entries, not four: the repeated primary address added nothing.
        assertEquals(3, devices.size());
        assertEquals("00:11:22:33:44:01", devices.get(0).getDeviceAddress());
        assertEquals(-50, devices.get(0).getRssi());
        assertEquals(ServiceRegistry.findService(primary.profile.getService()), devices.get(0).getProfile());
        // The name comes from the device, set in ReaderStandIn's constructor.
        assertEquals("Secondary", devices.get(1).getDeviceName());
        assertEquals(ServiceRegistry.findService(secondary.profile.getService()), devices.get(1).getProfile());
        assertNull(devices.get(2).getProfile());
    }
}
