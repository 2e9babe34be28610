/*
 * Turns a Message into the ordered frames written to the transmit characteristic. The message's
 * runtime type picks the framing, getData is cut into payloads that fit FRAME_SIZE, and each
 * payload is copied between its header and its tail.
 */
package ble.protocol;

import ble.protocol.primary.PrimaryMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a message's data into frames of at most 20 bytes, the default ATT payload, framed as
 * GattCallback reads the reader's frames in the other direction.
 * Primary: bytes 0 and 1 the index, big-endian, the payload, two trailing zero bytes. The first
 * frame's index bytes are PrimaryMessage.HEADER.
 * Secondary: byte 0 is LAST on the last frame and MORE before it, byte 1 zero, byte 2 the index,
 * byte 3 zero, the payload, one trailing zero byte.
 */
public final class MessageFragmenter {

    public static final int FRAME_SIZE = 20;
    public static final byte MORE = 1;
    public static final byte LAST = 4;

    /**
     * The frames in order, or none for no message or a message without data.
     */
    public static List<byte[]> fragment(Message message) {
        List<byte[]> frames = new ArrayList<>();
        if (message == null) {
            return frames;
        }

        boolean primary = message instanceof PrimaryMessage;
        int head = primary ? 2 : 4;
        int tail = primary ? 2 : 1;
        // Primary payloads take 20 - 2 - 2 = 16 bytes, secondary 20 - 4 - 1 = 15.
        int payloadSize = FRAME_SIZE - head - tail;

        byte[] data = message.getData();
        // Empty data never enters the loop and gives no frames; only the last frame can be shorter
        // than a full one.
        for (int offset = 0, index = 0; offset < data.length; offset += payloadSize, index++) {
            int length = Math.min(payloadSize, data.length - offset);
            // New arrays are zero-filled, which supplies the zero header bytes and the trailing
            // zeros.
            byte[] frame = new byte[head + length + tail];
            System.arraycopy(data, offset, frame, head, length);
            if (primary) {
                frame[0] = (byte) (index >> 8);
                frame[1] = (byte) index;
            } else {
                // For 40 bytes, the frame at offset 30 with length 10 reaches 40, so it alone gets
                // LAST.
                frame[0] = offset + length == data.length ? LAST : MORE;
                // Only the low eight bits of the index are kept.
                frame[2] = (byte) index;
            }
            frames.add(frame);
        }
        return frames;
    }
}
