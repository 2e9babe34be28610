/*
 * Chooses the Message type for an incoming value by its first two bytes.
 */
package ble.protocol.secondary;

import ble.protocol.Message;
import ble.protocol.primary.PrimaryMessage;

import java.util.Arrays;

public final class MessageFactory {

    /**
     * Null gives an empty SecondaryMessage to fill. A value that opens with PrimaryMessage.HEADER
     * gives a new, empty PrimaryMessage: the caller adds that first frame. Any other value gives a
     * SecondaryMessage that holds it.
     */
    public static Message create(byte[] value) {
        if (value == null) {
            return new SecondaryMessage();
        }

        int headerLength = PrimaryMessage.HEADER.length;
        // Secondary frames open with MORE or LAST, never zero, so a leading 00 00 marks a first
        // primary frame. A value shorter than two bytes is taken as secondary.
        if (value.length >= headerLength && Arrays.equals(Arrays.copyOf(value, headerLength), PrimaryMessage.HEADER)) {
            return new PrimaryMessage();
        }

        Message message = new SecondaryMessage();
        message.addFragment((short) 0, value);
        return message;
    }
}
