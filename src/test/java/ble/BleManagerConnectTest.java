/*
 * Checks, through the ReaderStandIn log, what connect writes to each kind of reader, that it
 * refuses a null device, and that a failed write drops the link. Each test prepares the phone,
 * initializes the manager, scans once and connects to the first device found. It then idles the
 * main looper, since the reader takes writes only when the looper runs.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rosslare.blelib.exceptions.BLEDeviceToConnectNotFound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ble.profile.PrimaryProfile;
import ble.profile.SecondaryProfile;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleManagerConnectTest {

    @Test
    public void connectSendsTheSetDeviceIdToAPrimaryReader() throws Exception {
        BleManager manager = new BleManager(ReaderStandIn.preparePhone("0123456789abcdef"), "test");
        manager.initialize();
        // Only the primary request carries this id; the secondary test sets none and sends the
        // ANDROID_ID.
        manager.setDeviceId(0xABC);
        ReaderStandIn reader = new ReaderStandIn("00:11:22:33:44:01", "Primary", new PrimaryProfile());

        manager.connect(ReaderStandIn.scan(manager, reader).get(0));
        shadowOf(Looper.getMainLooper()).idle();

        // index 0000, length 0002, the id reversed: bc0a, two trailing bytes; the link waits for the reply
        assertEquals(Arrays.asList("connected", "write 00000002bc0a0000"), reader.log);
        // No reply is queued, so the link stays connected after the request.
        assertTrue(manager.gattCallback.isConnected(reader.device.getAddress()));
    }

    @Test
    public void connectSendsTheAndroidIdToASecondaryReader() throws Exception {
        BleManager manager = new BleManager(ReaderStandIn.preparePhone("0123456789abcdef"), "test");
        manager.initialize();
        ReaderStandIn reader = new ReaderStandIn("00:11:22:33:44:02", "Secondary", new SecondaryProfile());

        manager.connect(ReaderStandIn.scan(manager, reader).get(0));
        shadowOf(Looper.getMainLooper()).idle();

        // last frame 04, 00, index 00, 00, the id, one trailing byte
        assertEquals(Arrays.asList("connected", "write 040000000123456789abcdef00"), reader.log);
    }

    @Test
    public void connectFailsWithoutADeviceAndDropsTheLinkOnAFailedWrite() throws Exception {
        // 20 id bytes plus the 2-byte length make 22, more than the 16-byte primary payload, so
        // the request needs two frames of 16 and 6.
        BleManager manager = new BleManager(ReaderStandIn.preparePhone("000102030405060708090a0b0c0d0e0f10111213"), "test");
        manager.initialize();
        assertThrows(BLEDeviceToConnectNotFound.class, () -> manager.connect(null));

        ReaderStandIn reader = new ReaderStandIn("00:11:22:33:44:01", "Primary", new PrimaryProfile());
        // The reader answers every write with GATT_FAILURE and queues no reply.
        reader.failWrites = true;
        manager.connect(ReaderStandIn.scan(manager, reader).get(0));
        shadowOf(Looper.getMainLooper()).idle();

        // the 20-byte id takes two frames; the second is never written
        assertEquals(Arrays.asList("connected", "write 00000014000102030405060708090a0b0c0d0000", "disconnected"), reader.log);
    }
}
