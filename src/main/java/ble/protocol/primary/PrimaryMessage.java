/*
 * Prefixes the data with its own length and judges completeness by that prefix.
 */
package ble.protocol.primary;

import ble.protocol.Message;

/**
 * Its data opens with its own length, two bytes, high byte first, so that a reply is complete
 * once that many bytes follow.
 */
public class PrimaryMessage extends Message {

    /**
     * The index bytes of fragment 0, which open the first frame of a message.
     */
    public static final byte[] HEADER = {0x00, 0x00};

    @Override
    public void setBleId(byte[] bleId) {
        // For a two-byte id the data is 00 02 followed by the id; a length over 65535 keeps only
        // its low 16 bits.
        byte[] data = new byte[bleId.length + 2];
        data[0] = (byte) (bleId.length >> 8);
        data[1] = (byte) bleId.length;
        System.arraycopy(bleId, 0, data, 2, bleId.length);
        super.setBleId(data);
    }

    @Override
    public boolean isComplete() {
        byte[] data = getData();
        // The & 0xFF reads both prefix bytes unsigned. A prefix of 00 14 needs 20 bytes after it:
        // 14 in a first frame are not enough, and 6 more complete it.
        return data.length >= 2 && data.length - 2 >= ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
    }
}
