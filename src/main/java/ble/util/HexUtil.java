/*
 * Converts between byte arrays and lowercase hex text, two digits per byte.
 */
package ble.util;

public final class HexUtil {

    /**
     * Two hex digits a byte, first digits first: "0abc" gives {0x0a, 0xbc}.
     */
    public static byte[] hexToBytes(String hex) {
        // The length is halved downward, so an odd last digit is ignored; a non-hex pair makes
        // parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a negative byte unsigned, so (byte) 0xbc gives bc.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
