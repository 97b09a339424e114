package com.lanviza.common;

/**
 * Writes bytes as text for digests.
 */
public final class HexEncoder {

    /**
     * Two lowercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String encode(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
