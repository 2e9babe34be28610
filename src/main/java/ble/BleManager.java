/*
 * Drives scanning and connection. The constructor starts App Center telemetry and builds the scan
 * and GATT callbacks. initialize binds the adapter, scanner and device list and loads the device
 * ID. scan checks the adapter, platform and permissions before a timed low-power scan. connect
 * hands a found device to GattCallback with a message built for its profile and stamped with the
 * device ID. initialize must run first: scan throws BluetoothNotSupported while adapter is null,
 * and connect copies bleId into the message.
 */
package ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.rosslare.blelib.exceptions.AccessCoarseNoPermission;
import com.rosslare.blelib.exceptions.AccessFineNoPermission;
import com.rosslare.blelib.exceptions.ApiVersionNotSupported;
import com.rosslare.blelib.exceptions.BLEDeviceToConnectNotFound;
import com.rosslare.blelib.exceptions.BLENotSupported;
import com.rosslare.blelib.exceptions.BluetoothNotEnabled;
import com.rosslare.blelib.exceptions.BluetoothNotSupported;

import ble.BleConfig.ServiceRegistry;
import ble.analytics.Events;
import ble.util.ByteUtil;
import ble.util.HexUtil;
import ble.protocol.Message;
import ble.protocol.primary.PrimaryMessage;
import ble.protocol.secondary.SecondaryMessage;
import ble.profile.GattProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BleManager {

    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;

    /**
     * The device ID bytes copied into each outgoing message by connect, set by loadDeviceId or
     * setDeviceId; the later call wins.
     */
    private byte[] bleId;
    /**
     * True while a scan started by startTimedScan runs, and that method reads it to choose between
     * starting and stopping.
     */
    private boolean scanning;
    private boolean initialized = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds BleManager, so the
     * timed stop runs on that thread, and that thread must have a looper.
     */
    Handler handler = new Handler();

    DeviceScanCallback scanCallback;
    /**
     * Collects scan results once initialize attaches it to scanCallback, and getScannedDevices
     * reads it back.
     */
    DeviceList scanListener = new DeviceList();
    GattCallback gattCallback;
    private String tag;

    public BleManager(Application application, String tagId) {

        context = application.getApplicationContext();
        tag = tagId + " - " + BleManager.class.getSimpleName();
        scanCallback = new DeviceScanCallback(tagId);
        gattCallback = new GattCallback(context, tagId);

        initAppCenter(application);
    }

    /**
     * Starts App Center with Analytics and Crashes and sets the user ID to the SDK version, such
     * as "1.3 (13)". It then sends a start event with the host app's version and the SDK version.
     * If the package lookup fails, both app parts stay null and the event reads "null (null)".
     */
    private void initAppCenter(Application application) {
        if (initialized)
            return;

        AppCenter.start(application, "YOUR_APPCENTER_APP_SECRET", Analytics.class, Crashes.class);

        final String sdkVersion = String.format("%1$s (%2$s)", BleConfig.versionName, BleConfig.versionCode);
        AppCenter.setUserId(sdkVersion);

        String applicationVersionName = null;
        String applicationVersionCode = null;

        try {
            PackageInfo packageInfo = application.getApplicationContext().getPackageManager().getPackageInfo(application.getApplicationContext().getPackageName(), 0);
            applicationVersionName = packageInfo.versionName;
            applicationVersionCode = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String appVersionName = applicationVersionName;
        final String appVersionCode = applicationVersionCode;

        Analytics.trackEvent(Events.Start.EVENT, new HashMap<String, String>() {{
            put("ApplicationVersion", String.format("%1$s (%2$s)", appVersionName, appVersionCode));
            put("SDKVersion", sdkVersion);
        }});

        initialized = true;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds one ScanFilter per registered service UUID, so the scanner reports only devices that
     * advertise one of the two profile services. A UUID string not in standard form makes
     * UUID.fromString throw IllegalArgumentException.
     */
    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();

        List<String> uuids = ServiceRegistry.getServiceUuids();
        for (String uuid : uuids) {
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setServiceUuid(new ParcelUuid(UUID.fromString(uuid)));
            scanFilters.add(builder.build());
        }

        return scanFilters;
    }

    private ScanSettings buildScanSettings() {
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
    }

    /**
     * Acts as a toggle: calling it while scanning stops the scan instead. The timeout is in
     * seconds, so 10 posts a stop after 10000 ms. An early stop removes that posted stop.
     */
    private void startTimedScan(int timeout) {

        if (!scanning) {

            // Stops scanning after a pre-defined scan period.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    stopScan();
                }
            }, timeout * 1000);

            ScanSettings settings = buildScanSettings();
            List<ScanFilter> filters = buildScanFilters();

            Analytics.trackEvent(Events.Start.EVENT);

            scanner.startScan(filters, settings, scanCallback);
            // The flag is set only after startScan returns, so an exception there leaves it false
            // while the timed stop stays posted.
            scanning = true;
        } else {
            scanning = false;
            stopScan();
        }
    }

    /**
     * The null token removes every pending callback on handler, which cancels the posted timed
     * stop. Any exception from the scanner, including a null scanner, goes to Crashes instead of
     * being thrown.
     */
    private void stopScan() {
        handler.removeCallbacksAndMessages(null);
        Analytics.trackEvent(Events.Stop.EVENT);

        try {
            scanner.stopScan(scanCallback);
        } catch (Exception ex) {
            Crashes.trackError(ex);
        }
    }

    /**
     * Returns the listener's list, so it reflects devices added so far; before initialize the
     * listener is null and this throws.
     */
    public ArrayList<ScannedDevice> getScannedDevices() {
        return scanCallback.getListener().getDevices();
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth. The scanner then stays null,
     * and scan reports that as BluetoothNotSupported.
     */
    public void initialize() {
        // Initializes Bluetooth adapter.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            scanner = adapter.getBluetoothLeScanner();

        //set listener
        scanCallback.setListener(scanListener);

        loadDeviceId();
    }

    /**
     * The checks run in a fixed order and the first failure throws: no adapter, adapter disabled,
     * state not ON, API below Lollipop, no BLE feature, then permissions. From Android 12 both
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT are needed, and both failures use
     * AccessFineNoPermission. Earlier versions need coarse and then fine location. Because
     * startTimedScan toggles, a call while a scan runs stops it.
     */
    public void scan(int scanTimeout) throws AccessCoarseNoPermission, AccessFineNoPermission, ApiVersionNotSupported, BLENotSupported, BluetoothNotEnabled, BluetoothNotSupported {
        if (adapter == null) {
            throw new BluetoothNotSupported("Bluetooth not supported");
        }

        if (!adapter.isEnabled()) {
            throw new BluetoothNotEnabled("Bluetooth not enabled");
        }

        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            throw new IllegalStateException("Bluetooth off");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new ApiVersionNotSupported("Api (" + Build.VERSION.SDK_INT + ") version not supported");
        }

        if (!context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BLENotSupported("BLE not supported");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                throw new AccessFineNoPermission("No BLUETOOTH_SCAN permission");
            }
            if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                throw new AccessFineNoPermission("No BLUETOOTH_CONNECT permission");
            }
        } else {
            if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                throw new AccessCoarseNoPermission("No ACCESS_COARSE_LOCATION permission");
            }
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                throw new AccessFineNoPermission("No ACCESS_FINE_LOCATION permission");
            }
        }

        startTimedScan(scanTimeout);
    }

    /**
     * Reads ANDROID_ID, converts the hex string to bytes in string order and logs it. Unlike
     * setDeviceId, it applies no byte reversal.
     */
    public void loadDeviceId() {
        // load device id
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        bleId = HexUtil.hexToBytes(deviceId);

        Analytics.trackEvent(Events.BLE_ID, new HashMap<String, String>() {{
            put("BLEID", deviceId);
        }});
    }

    /**
     * Formats the value as hex, left-pads it to an even length so every byte has two digits,
     * converts it, then reverses the bytes. Example: 0x1A2B3 gives "1a2b3", which is padded to
     * "01a2b3" before conversion. A negative value gives 16 digits from Long.toHexString's
     * unsigned form.
     */
    public void setDeviceId(long bleId) {
        String deviceId = Long.toHexString(bleId);
        if (deviceId.length() % 2 != 0) {
            deviceId = "0" + deviceId;
        }

        byte[] byteArray = HexUtil.hexToBytes(deviceId);
        ByteUtil.reverse(byteArray);
        this.bleId = byteArray;

        final String deviceIdLog = deviceId;
        Analytics.trackEvent(Events.BLE_ID, new HashMap<String, String>() {{
            put("BLEID", deviceIdLog);
        }});
    }

    /**
     * Clears the flag after stopping, so the next scan call starts a new scan instead of toggling
     * off.
     */
    public void cancelScan() {
        stopScan();
        scanning = false;
    }

    /**
     * Throws only for a null device. The device's profile must be set, as its service picks the
     * message type. The message and profile go into GattCallback's single shared slots, so a
     * second connect replaces them for every device.
     */
    public void connect(ScannedDevice scannedDevice) throws BLEDeviceToConnectNotFound {
        if (scannedDevice == null)
            throw new BLEDeviceToConnectNotFound("BLE device not found");

        GattProfile profile = scannedDevice.getProfile();
        Message message;
        if (ServiceRegistry.isPrimaryService(profile.getService())) {
            message = new PrimaryMessage();
        } else {
            message = new SecondaryMessage();
        }
        // The message is stored before connecting because onDescriptorWrite fragments it once
        // notifications are enabled.
        message.setBleId(bleId);
        gattCallback.setMessage(message);

        gattCallback.connect(scannedDevice.getDevice(), profile);
    }
}
