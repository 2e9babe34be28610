/*
 * Drives Robolectric's Bluetooth shadows from the reader's side. The constructor hooks each new
 * GATT connection to the device. onNewGattConnection then publishes the profile's service and puts
 * a Link in front of the phone's callback, so every event passes through Link, which updates that
 * link's state and the shared log before relaying the event. The static helpers prepare the phone
 * and run one scan to its timeout. reply and advertise take effect only for requests and scans
 * that come after them.
 */
package ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import ble.profile.GattProfile;
import ble.profile.SecondaryProfile;
import ble.util.HexUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test-side stand-in for a reader, the device that the library talks to. It advertises its
 * profile's service; on each GATT connection it gives the phone that service (a transmit
 * characteristic that takes writes, a receive characteristic that notifies through one
 * descriptor), reports the connection, keeps what is written to it and, once the whole request
 * is in, sends its reply frames as notifications if notifications were enabled. A write reaches
 * it, and is answered, only when the main looper runs and the link is still up. Its log holds
 * what happened on the link, in order.
 */
class ReaderStandIn {

    /**
     * The standard Client Characteristic Configuration descriptor, which the phone writes to turn
     * notifications on.
     */
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    final GattProfile profile;
    /**
     * One log for all connections, so a second connect appends to it.
     */
    final List<String> log = new ArrayList<>();
    /** When set, the reader answers each write with a failure status. */
    boolean failWrites;

    /**
     * Shared by every link, so each connection whose request completes replays the same frames; an
     * empty list means no answer.
     */
    private List<byte[]> reply = new ArrayList<>();

    ReaderStandIn(String address, String name, GattProfile profile) {
        this.profile = profile;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Robolectric runs the interceptor on each new GATT connection to this device.
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** The phone as an app finds it: Bluetooth on, LE supported, permissions granted. */
    static Application preparePhone(String androidId) {
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Both permissions are granted, so scan and connect pass their permission checks.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return application;
    }

    /** Scans while the readers advertise, lets the scan time out, and lists what it found. */
    static List<ScannedDevice> scan(BleManager manager, ReaderStandIn... readers) throws Exception {
        for (ReaderStandIn reader : readers) {
            reader.advertise(-60);
        }
        // A one-second scan, then one second of main-looper time, so its timeout fires before the
        // list is read.
        manager.scan(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return manager.getScannedDevices();
    }

    static ScanResult scanResult(BluetoothDevice device, int rssi, String... serviceUuids) {
        // Raw advertising data with one structure: a length byte that counts the type byte plus 16
        // per UUID, then type 0x07 and the 128-bit service UUIDs. One UUID gives 18 bytes with a
        // length byte of 17.
        ByteBuffer advertising = ByteBuffer.allocate(2 + 16 * serviceUuids.length).order(ByteOrder.LITTLE_ENDIAN);
        advertising.put((byte) (1 + 16 * serviceUuids.length)).put((byte) 0x07);
        for (String serviceUuid : serviceUuids) {
            UUID uuid = UUID.fromString(serviceUuid);
            // Little-endian order puts each UUID's low half first, the byte order in which
            // advertising data holds 128-bit UUIDs.
            advertising.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        }
        return new ScanResult(device, ScanRecord.parseFromBytes(advertising.array()), rssi, 0);
    }

    /** A result that the scanner delivers when its next scan starts. */
    void advertise(int rssi) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(scanResult(device, rssi, profile.getService()));
    }

    /** The frames, in hex, that the reader sends once a request is in. */
    void reply(String... frames) {
        reply = new ArrayList<>();
        for (String frame : frames) {
            reply.add(HexUtil.hexToBytes(frame));
        }
    }

    /**
     * The service is rebuilt for each connection from the profile's UUIDs, so the phone finds the
     * characteristics its profile names.
     */
    private void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(profile.getService()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic transmit = new BluetoothGattCharacteristic(UUID.fromString(profile.getTransmitCharacteristic()),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic receive = new BluetoothGattCharacteristic(UUID.fromString(profile.getReceiveCharacteristic()),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        receive.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(transmit);
        service.addCharacteristic(receive);

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(receive);
        // Set before notifyConnection, so the connection event already passes through Link and
        // gets logged.
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback(), receive));
        shadowGatt.notifyConnection(device.getAddress());
    }

    /** Sits between the shadow and the phone's callback, to see what reaches the reader. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;
        private final BluetoothGattCharacteristic receive;
        /**
         * Holds the primary request's payloads; put throws BufferOverflowException past 1024
         * payload bytes.
         */
        private final ByteBuffer request = ByteBuffer.allocate(1024);
        /**
         * Writes are replayed on the main looper, so nothing reaches the reader until the test
         * idles it.
         */
        private final Handler air = new Handler(Looper.getMainLooper());
        /**
         * requestIn allows one reply per link, up drops writes that land after a disconnect, and
         * subscribed lets a reply go out only once notifications are enabled.
         */
        private boolean requestIn, up, subscribed;

        Link(BluetoothGattCallback phone, BluetoothGattCharacteristic receive) {
            this.phone = phone;
            this.receive = receive;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            up = state == BluetoothProfile.STATE_CONNECTED;
            log.add(up ? "connected" : "disconnected");
            phone.onConnectionStateChange(gatt, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the enable value subscribes; any other value written unsubscribes.
            subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read now, before posting, so the post keeps the array that was the value at this
            // write.
            byte[] frame = characteristic.getValue();
            air.post(() -> {
                // A write that runs after the link went down is dropped, neither logged nor
                // answered.
                if (!up) {
                    return;
                }
                log.add("write " + HexUtil.bytesToHex(frame));
                phone.onCharacteristicWrite(gatt, characteristic, failWrites ? BluetoothGatt.GATT_FAILURE : status);
                if (!failWrites && subscribed && !requestIn && read(frame)) {
                    // Set before replying, so later writes on this link, such as the
                    // acknowledgement, bring no second reply. All the notifications reach the
                    // phone inside this one post.
                    requestIn = true;
                    for (byte[] notification : reply) {
                        log.add("notify " + HexUtil.bytesToHex(notification));
                        // Each frame is put into receive first, since receive is the
                        // characteristic that the phone's callback is handed.
                        receive.setValue(notification);
                        phone.onCharacteristicChanged(gatt, receive);
                    }
                }
            });
        }

        /** Reads one request frame by the wire format; true once the request is whole. */
        private boolean read(byte[] frame) {
            if (profile instanceof SecondaryProfile) {
                // A secondary request is whole at the frame whose byte 0 is LAST.
                return frame[0] == 4;
            }
            // Two index bytes and two trailing bytes come off each primary frame, and the payloads
            // pile up in arrival order.
            request.put(frame, 2, frame.length - 4);
            // getShort reads the prefix big-endian: for 00 02 bc 0a the position is 4, and 4 - 2
            // >= 2.
            return request.position() >= 2 && request.position() - 2 >= request.getShort(0);
        }
    }
}
