/*
 * Checks how the manager handles reply notifications, through the ReaderStandIn log. A primary
 * frame that opens no message drops the link without an acknowledgement. A whole primary reply is
 * acknowledged with 06 before the link drops. A secondary reply keeps the link up through its MORE
 * frames until the LAST one.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ble.profile.PrimaryProfile;
import ble.profile.SecondaryProfile;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleManagerReplyTest {

    @Test
    public void aStrayPrimaryFrameIsRefusedAndAWholeReplyIsAcknowledged() throws Exception {
        BleManager manager = new BleManager(ReaderStandIn.preparePhone("0123456789abcdef"), "test");
        manager.initialize();
        manager.setDeviceId(0xABC);
        ReaderStandIn reader = new ReaderStandIn("00:11:22:33:44:01", "Primary", new PrimaryProfile());
        ScannedDevice found = ReaderStandIn.scan(manager, reader).get(0);
        // a continuation frame with no message open
        reader.reply("0001ff0000");
        manager.connect(found);
        shadowOf(Looper.getMainLooper()).idle();
        // a 20-byte reply in two frames
        reader.reply("000000142122232425262728292a2b2c2d2e0000", "00012f30313233340000");
        // The same found device is connected again, so the log shows a second connected.
        manager.connect(found);
        shadowOf(Looper.getMainLooper()).idle();

        // The first frame holds the 0014 length and 14 bytes, and the second 6 more, 20 in all, so
        // 06 follows only the second frame.
        assertEquals(Arrays.asList("connected", "write 00000002bc0a0000", "notify 0001ff0000", "disconnected",
                "connected", "write 00000002bc0a0000",
                "notify 000000142122232425262728292a2b2c2d2e0000", "notify 00012f30313233340000",
                "write 06", "disconnected"), reader.log);
    }

    @Test
    public void aSecondaryReplyKeepsTheLinkUpUntilItsLastFrame() throws Exception {
        BleManager manager = new BleManager(ReaderStandIn.preparePhone("0123456789abcdef"), "test");
        manager.initialize();
        ReaderStandIn reader = new ReaderStandIn("00:11:22:33:44:02", "Secondary", new SecondaryProfile());
        reader.reply("01000000aabbcc00", "01000100ddeeff00", "0400020011223300");

        manager.connect(ReaderStandIn.scan(manager, reader).get(0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("connected", "write 040000000123456789abcdef00",
                "notify 01000000aabbcc00", "notify 01000100ddeeff00", "notify 0400020011223300",
                "disconnected"), reader.log);
    }
}
