/*
 * Converts between byte arrays and lowercase hex text, two digits per byte, with no separators or
 * prefix.
 */
package com.tornerio.share2;

/**
 * Hex text to bytes and back, two digits a byte ("68ee3112").
 */
public class HexUtils {

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign extension: byte -1 shifts to -1, and & 0xF
            // gives 15, so it prints as ff.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // An odd-length string loses its last digit, and a pair that is not hex makes parseInt
        // throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
