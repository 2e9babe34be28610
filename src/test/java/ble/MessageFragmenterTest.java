/*
 * Checks that MessageFragmenter's frames for a 40-byte id read back to the same data in both
 * formats, and that a null message gives no frames. Primary frames are fed to a new PrimaryMessage
 * the way replies are read; secondary payloads are joined in frame order.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ble.protocol.Message;
import ble.protocol.MessageFragmenter;
import ble.protocol.primary.PrimaryMessage;
import ble.protocol.secondary.SecondaryMessage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public class MessageFragmenterTest {

    @Test
    public void framesOfALongMessageReadBackTheWayGattCallbackReadsReplies() {
        byte[] id = new byte[40];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) (i + 1);
        }
        assertTrue(MessageFragmenter.fragment(null).isEmpty());

        Message primary = new PrimaryMessage();
        primary.setBleId(id);
        List<byte[]> frames = MessageFragmenter.fragment(primary);
        // 40 bytes plus the 2-byte length make 42, split into frames of 16, 16 and 10.
        assertEquals(3, frames.size());
        Message received = new PrimaryMessage();
        for (int i = 0; i < frames.size(); i++) {
            byte[] frame = frames.get(i);
            assertTrue(frame.length <= 20);
            assertEquals(i == 0, Arrays.equals(Arrays.copyOf(frame, 2), PrimaryMessage.HEADER));
            // The length prefix keeps the message incomplete until the last frame's bytes are in.
            assertFalse(received.isComplete());
            // Drops the two index bytes and the two trailing bytes.
            received.addFragment(GattCallback.readShort(frame, 0), Arrays.copyOfRange(frame, 2, frame.length - 2));
        }
        assertTrue(received.isComplete());
        assertArrayEquals(primary.getData(), received.getData());

        Message secondary = new SecondaryMessage();
        secondary.setBleId(id);
        frames = MessageFragmenter.fragment(secondary);
        // There is no prefix here: 40 bytes split into 15, 15 and 10.
        assertEquals(3, frames.size());
        ByteArrayOutputStream payloads = new ByteArrayOutputStream();
        for (int i = 0; i < frames.size(); i++) {
            byte[] frame = frames.get(i);
            assertTrue(frame.length <= 20);
            assertEquals(i == frames.size() - 1, frame[0] == 4);
            assertEquals(i, frame[2]);
            // Skips the four header bytes and the one trailing byte.
            payloads.write(frame, 4, frame.length - 5);
        }
        assertArrayEquals(id, payloads.toByteArray());
    }
}
