/*
 * Runs one request and reply per connection over a profile's service. connect opens a client, the
 * connected callback starts service discovery, and discovery enables notifications on the receive
 * characteristic. The descriptor write then sends the current message in fragments on the transmit
 * characteristic, one write at a time. Reply notifications are rebuilt by the primary or secondary
 * path. message and profile are single slots shared by all devices, while connectedGatts,
 * connectingAddresses and pendingFragments are kept per address.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import ble.BleConfig.ServiceRegistry;
import ble.analytics.Events;
import ble.util.HexUtil;
import ble.protocol.Ack;
import ble.protocol.Message;
import ble.protocol.MessageFragmenter;
import ble.protocol.ResponseDispatcher;
import ble.protocol.primary.PrimaryMessage;
import ble.protocol.secondary.MessageFactory;
import ble.profile.GattProfile;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class GattCallback extends BluetoothGattCallback {

    private String tag = GattCallback.class.getSimpleName();

    private Handler handler = new Handler();

    private Context context;
    /**
     * The message being sent or assembled. disconnectGatt clears it, onCharacteristicWrite clears
     * it after the last request fragment, and the reply handlers create a new one.
     */
    private Message message;
    /**
     * The profile from the latest connect, used for every device's service and characteristic
     * lookups and for choosing the reply path.
     */
    private GattProfile profile;
    /**
     * Guards connectedGatts and connectingAddresses; pendingFragments and message are read and
     * written without it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Clients whose connection reached STATE_CONNECTED with success, keyed by address. isConnected
     * reads it, and the disconnected callback removes the entry.
     */
    private HashMap<String, BluetoothGatt> connectedGatts = new HashMap<>();
    /**
     * Holds addresses from connect until their first connection state callback; this class only
     * adds and removes entries.
     */
    private HashSet<String> connectingAddresses = new HashSet<>();
    /**
     * Request fragments still to write, per address. onDescriptorWrite fills the queue, and each
     * successful write in onCharacteristicWrite takes one more.
     */
    private HashMap<String, Queue<byte[]>> pendingFragments = new HashMap<>();

    public GattCallback(Context context, String tagId){
        this.context =context;
        tag = tagId +" - " + GattCallback.class.getSimpleName();
    }

    /**
     * Always clears the shared message. It calls disconnect only for an address in connectedGatts,
     * and the client is closed later when STATE_DISCONNECTED arrives. Exceptions, such as a
     * missing device, go to Crashes.
     */
    private void disconnectGatt(BluetoothGatt gatt) {
        try {
            String deviceName = gatt.getDevice().getName();
            String deviceAddress = gatt.getDevice().getAddress();

            boolean isConnected = isConnected(deviceAddress);
            String disconnectingLog = deviceName + ": " + deviceAddress + " - Disconnecting...";

            message = null;

            if (isConnected) {
                gatt.disconnect();

                String disconnectedLog = deviceName + ": " + deviceAddress + " - Disconnected";
            }
        } catch (Exception ex) {
            String errorLog = "Error: " + ex.getMessage();
            Crashes.trackError(ex);
        }
    }

    /**
     * The primary reply path. A value equal to the Ack bytes is the peer's ACK. A value starting
     * with PrimaryMessage.HEADER opens a new message through MessageFactory. Any other value
     * continues the current message, and the link is dropped if there is none. Both non-ACK
     * branches then store the value as a fragment.
     */
    private void handleResponse(byte[] value, String deviceName, String deviceAddress, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        byte[] ackResponse = new Ack().toBytes();
        if (Arrays.equals(value, ackResponse)) {
            String ackLog = deviceName + " : " + deviceAddress + " - Characteristic" + characteristic.getUuid() + " Got ACK response";

            MessageFactory.create(value);

            new ResponseDispatcher().dispatch(new ResponseDispatcher.Listener(){

            });
        } else {
            // copyOfRange pads with zeros when value is shorter than the header, so a short value
            // compares unequal instead of throwing.
            byte[] statusMsg = Arrays.copyOfRange(value, 0, PrimaryMessage.HEADER.length);
            boolean isStatusMsg = Arrays.equals(statusMsg, PrimaryMessage.HEADER);
            if (isStatusMsg) {
                message = MessageFactory.create(value);

                String appLog = deviceName + " : " + deviceAddress + " - Characteristic " + characteristic.getUuid() + " Got new application response " + message;
            } else {
                String fragmentLog = deviceName + " : " + deviceAddress + " - Characteristic" + characteristic.getUuid() + "Got fragmented application response";
                if (message == null) {
                    String noParentLog = deviceName + " : " + deviceAddress + " - no parent message found for fragment !";

                    disconnectGatt(gatt);
                    return;
                }
            }

            // The index comes from the first two bytes, and the payload drops two bytes at each
            // end. For example, a 20-byte value stores bytes 2 to 17, which is 16 bytes. A value
            // under four bytes makes copyOfRange throw, and onCharacteristicChanged catches that and
            // drops the link.
            message.addFragment(readShort(value, 0), Arrays.copyOfRange(value, 2, value.length - 2));
        }

        // Once complete, the ACK goes out on the transmit characteristic. The link is dropped when
        // that write is done, in onCharacteristicWrite, or here if it fails to start.
        if (message.isComplete()) {
            if (!writeData(gatt, ackResponse)) {
                String ackFailedLog = deviceName + " : " + deviceAddress + " - Transmit ACK on application response faild !";

                disconnectGatt(gatt);
            }
        }
    }

    /**
     * The secondary reply path. Each notification is rebuilt as its first two bytes followed by
     * bytes 4 up to the last, and stored under the index in byte 2; byte 3 and the final byte are
     * dropped. Example: a 10-byte value gives 2 + 5 = 7 bytes. A value under five bytes makes
     * copyOfRange throw, and onCharacteristicChanged then drops the link.
     */
    private void handleFragment(byte[] value, String deviceName, String deviceAddress, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        //create empty message
        if (message == null) {
            message = MessageFactory.create(null);
        }

        byte[] currentCommandSequenceNumValue = Arrays.copyOfRange(value, 0, 2);
        byte[] commandValue = Arrays.copyOfRange(value, 4, value.length - 1);
        byte[] fragment = new byte[currentCommandSequenceNumValue.length + commandValue.length];
        System.arraycopy(currentCommandSequenceNumValue, 0, fragment, 0, currentCommandSequenceNumValue.length);
        System.arraycopy(commandValue, 0, fragment, currentCommandSequenceNumValue.length, commandValue.length);

        message.addFragment(value[2], fragment);

        // A first byte of MessageFragmenter.LAST ends the exchange. The assembled data is
        // dispatched, and then disconnectGatt clears the message.
        if (value[0] == MessageFragmenter.LAST) {
            String ackLog = deviceName + " : " + deviceAddress + " - Characteristic " + characteristic.getUuid() + " Got ACK response";

            byte[] msgValue = message.getData();

            String fullMsgLog = deviceName + " : " + deviceAddress + " - Characteristic " + characteristic.getUuid() + " full value updated - " + new String(msgValue, StandardCharsets.UTF_8);

            MessageFactory.create(msgValue);

            new ResponseDispatcher().dispatch(new ResponseDispatcher.Listener() {

            });

            disconnectGatt(gatt);
        }
    }

    /**
     * The route comes from the profile of the latest connect, not from the gatt passed in.
     */
    private void dispatchValue(byte[] value, String deviceName, String deviceAddress, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        boolean isPrimaryService = ServiceRegistry.isPrimaryService(profile.getService());
        if (isPrimaryService) {
            handleResponse(value, deviceName, deviceAddress, gatt, characteristic);
        } else {
            handleFragment(value, deviceName, deviceAddress, gatt, characteristic);
        }
    }

    /**
     * Looks up the service, the receive characteristic and its first descriptor, then writes the
     * enable or disable value. It returns false when a lookup fails or a step is refused, and a
     * characteristic with no descriptors makes get(0) throw. True means only that the descriptor
     * write started; its result arrives in onDescriptorWrite.
     */
    private boolean enableNotifications(BluetoothGatt gatt, boolean enable) {

        String deviceName = gatt.getDevice().getName();
        String deviceAddress = gatt.getDevice().getAddress();

        String serviceDiscoveredLog = deviceName + ": " + deviceAddress + " setting receive notification to " + enable;

        // find gatt service for receiving
        BluetoothGattService gattService = gatt.getService(UUID.fromString(profile.getService()));
        if (gattService == null) {
            String logMsg = deviceName + ": " + deviceAddress + " - service not found";
            return false;
        }

        // find gatt characteristic for receiving
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(profile.getReceiveCharacteristic()));
        if (characteristic == null) {
            String logMsg = deviceName + ": " + deviceAddress + " - receive characteristic not found";
            return false;
        }

        // find gatt descriptor for receiving
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
        if (descriptor == null) {
            String logMsg = deviceName + ": " + deviceAddress + " - receive descriptor not found";
            return false;
        }

        // enable receiving
        byte[] value;

        if (enable)
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        else
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        // setCharacteristicNotification turns on local delivery of notifications, and
        // writeDescriptor asks the peer to send them. The chain stops at the first refusal.
        if (descriptor != null
                && descriptor.setValue(value)
                && gatt.setCharacteristicNotification(characteristic, enable)
                && gatt.writeDescriptor(descriptor)) {
            return true;
        }

        return false;
    }

    // Reads the two bytes at pos as a big-endian short.
    public static short readShort(byte[] data, int pos) {
        // Example: bytes 0x01 and 0x02 give 0x0102. Both pos and pos + 1 must lie inside data.
        return (short) ((data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF));
    }

    /**
     * Writes one chunk to the transmit characteristic. It returns false on null or empty data, a
     * missing service or characteristic, or a refused write. True means only that the write
     * started, and its result arrives in onCharacteristicWrite, which sends the next chunk. That
     * is why fragments go out one per write callback.
     */
    private boolean writeData(BluetoothGatt gatt, byte[] data) {
        String deviceName = gatt.getDevice().getName();
        String deviceAddress = gatt.getDevice().getAddress();

        if (data == null || data.length == 0) {
            String logMsg = deviceName + ": " + deviceAddress + " - data is null";
            return false;
        }

        // find gatt service for sending
        BluetoothGattService gattService = gatt.getService(UUID.fromString(profile.getService()));
        if (gattService == null) {
            String logMsg = deviceName + ": " + deviceAddress + " - service not found";
            return false;
        }

        // find gatt characteristic for sending
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(profile.getTransmitCharacteristic()));
        if (characteristic == null) {
            String logMsg = deviceName + ": " + deviceAddress + " - transmit characteristic not found";
            return false;
        }

        String transmitDataLog = deviceName + ": " + deviceAddress + " - transmit characteristic " + characteristic.getUuid() + " - data: " + HexUtil.bytesToHex(data);

        if (!characteristic.setValue(data)
                || !gatt.writeCharacteristic(characteristic)) {
            return false;
        }

        return true;
    }

    /**
     * Returns at once for an address already in connectedGatts. Otherwise it records the address
     * as connecting, replaces the shared profile, and calls connectGatt with autoConnect true,
     * which waits for the device to come in range. The client is not kept here; it arrives in
     * onConnectionStateChange.
     */
    public void connect(BluetoothDevice device, GattProfile profile) {
        if(isConnected(device.getAddress()))
            return;

        lock.lock();
        try {
            connectingAddresses.add(device.getAddress());
            this.profile = profile;
        } finally {
            lock.unlock();
        }

        String connectingLog = device.getName() + ": " + device.getAddress() + " - Connecting...";

        device.connectGatt(context,true, this);
    }

    /**
     * A null address gives false; otherwise it reports whether connectedGatts holds the address.
     */
    public boolean isConnected(String address) {
        if(address == null || address == "")
            return false;

        lock.lock();
        try {
            return connectedGatts.containsKey(address);
        } finally {
            lock.unlock();
        }
    }

    /**
     * BleManager.connect calls this before connect, so onDescriptorWrite has a message to
     * fragment.
     */
    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Any exception from handling a notification, such as a short value or a missing message, goes
     * to Crashes and drops the link.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        byte[] value = characteristic.getValue();

        String deviceName = gatt.getDevice().getName();
        String deviceAddress = gatt.getDevice().getAddress();

        try {
            String characteristicChangedLog = deviceName + " : " + deviceAddress + " - characteristic " + characteristic.getUuid() + " value updated - " + new String(value, StandardCharsets.UTF_8);

            dispatchValue(value, deviceName, deviceAddress, gatt, characteristic);

        } catch (Exception ex) {
            String errorLog = deviceName + " : " + deviceAddress + " - characteristic " + characteristic.getUuid() + " value parse error";
            Crashes.trackError(ex);
            disconnectGatt(gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * The status only chooses between dropping the link and going on. On success, a non-empty
     * queue sends its next fragment, so fragments go out in MessageFragmenter's order. An empty
     * queue ends the exchange when the written value was the ACK. Otherwise the request is done
     * and the link stays up for the reply.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        String statusLog = "onCharacteristicWrite: " + ((status == BluetoothGatt.GATT_SUCCESS) ? "Success" : "Failed");

        String deviceName = gatt.getDevice().getName();
        String deviceAddress = gatt.getDevice().getAddress();

        Analytics.trackEvent(Events.Characteristic.WRITE, new HashMap<String, String>(){{
            put("Name", deviceName);
            put("Address", deviceAddress);
            put("Uuid", characteristic.getUuid().toString());
            put("Status", status + "");
        }});

        if (status != BluetoothGatt.GATT_SUCCESS) {
            String errorLog = deviceName + ": " + deviceAddress + " - characteristic write failed with " + status;
            disconnectGatt(gatt);
            return;
        }

        // The queue is created in onDescriptorWrite; this callback relies on it existing for this
        // address.
        Queue<byte[]> bleFragments = pendingFragments.get(deviceAddress);
        if (!bleFragments.isEmpty()) {
            String remainingLog = deviceName + ": " + deviceAddress + " - remaining ble data fragments";
            if (!writeData(gatt, bleFragments.poll())) {
                String transmitErrorLog = deviceName + ": " + deviceAddress + " - transmit data failed";
                disconnectGatt(gatt);
            }
        } else if (Arrays.equals(characteristic.getValue(), new Ack().toBytes())) {
            // The ACK is out, which ends the exchange.
            disconnectGatt(gatt);
        } else {
            // The whole request is out. The link stays up for the reply, which opens a message of
            // its own.
            message = null;
        }
    }

    /**
     * Every state callback removes the address from connectingAddresses. A successful connection
     * is registered and service discovery starts, and a disconnect is unregistered and its client
     * closed. Other states only log and send the event.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int state) {
        super.onConnectionStateChange(gatt, status, state);

        String statusLog = "onConnectionStateChange: " + ((status == BluetoothGatt.GATT_SUCCESS) ? "Success" : "Failed");

        if (gatt.getDevice().getAddress() == null || gatt.getDevice().getAddress() == "") {
            gatt.close();
        }

        final String address = gatt.getDevice().getAddress();
        final String name = gatt.getDevice().getName();

        lock.lock();
        try {
            connectingAddresses.remove(address);
        } finally {
            lock.unlock();
        }

        Analytics.trackEvent(Events.Device.CONNECTION_STATE, new HashMap<String, String>(){{

            put("Name", name);
            put("Address", address);
            put("State", state + "");
            put("Status", status + "");
        }});

        if (state == BluetoothProfile.STATE_CONNECTED) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                String errorLog = name + ": " + address + " - connection failed";
                // The address is not yet in connectedGatts, so disconnectGatt here only clears the
                // message, and the client is closed here.
                disconnectGatt(gatt);
                gatt.close();
                return;
            }

            lock.lock();
            try {
                // A repeated connected callback returns early and does not start a second service
                // discovery. One for another client of a connected device closes that client.
                if (connectedGatts.containsKey(address)) {
                    if (connectedGatts.get(address) != gatt)
                        gatt.close();
                    return;
                }
                connectedGatts.put(address, gatt);
            } finally {
                lock.unlock();
            }

            String discoveringLog = name + ": " + address + " - discover services...";
            // The result arrives in onServicesDiscovered. A refused start drops the link, and the
            // disconnected branch then closes the client.
            if (!gatt.discoverServices()) {
                String errorLog = name + ": " + address + " - discover services failed";
                disconnectGatt(gatt);
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {

            lock.lock();
            try {
                // Removing the entry lets a later connect to this address go ahead instead of
                // returning early.
                connectedGatts.remove(address);
            } finally {
                lock.unlock();
            }

            String closeLog = name + ": " + address + " - close GATT service";
            gatt.close();
        }
    }

    /**
     * The status is only logged. The current message is split into fragments and queued under the
     * address, replacing any earlier queue, and the first fragment is written. An empty fragment
     * list drops the link.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        String statusLog = "onDescriptorWrite: " + ((status == BluetoothGatt.GATT_SUCCESS) ? "Success" : "Failed");

        String deviceName = gatt.getDevice().getName();
        String deviceAddress = gatt.getDevice().getAddress();

        List<byte[]> fragments = MessageFragmenter.fragment(message);
        if (fragments.isEmpty()) {
            String errorLog = deviceName + ": " + deviceAddress + " - invalid command data to send";
            disconnectGatt(gatt);
            return;
        }

        Queue<byte[]> bleFragments = new LinkedList<>(fragments);
        pendingFragments.put(deviceAddress, bleFragments);

        if (!writeData(gatt, pendingFragments.get(deviceAddress).poll())) {
            String transmitErrorLog = deviceName + ": " + deviceAddress + " - transmit data failed";
            disconnectGatt(gatt);
        }
    }

    /**
     * The status is only logged, and notifications are enabled in either case. Failing to enable
     * them drops the link.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        String discoveredLog = "onServicesDiscovered - " + ((status == BluetoothGatt.GATT_SUCCESS) ? "Success" : "Failed");

        if (!enableNotifications(gatt, true)) {
            disconnectGatt(gatt);
        }
    }
}
