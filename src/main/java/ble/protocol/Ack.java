/*
 * Builds the one-byte acknowledgement, a new array on each call, written once a reply is whole.
 */
package ble.protocol;

/**
 * The acknowledgement of a whole reply. One byte, so that it equals no frame: every frame holds
 * its index and trailing bytes besides the payload.
 */
public class Ack {

    private static final byte ACK = 0x06;

    public byte[] toBytes() {
        return new byte[]{ACK};
    }
}
