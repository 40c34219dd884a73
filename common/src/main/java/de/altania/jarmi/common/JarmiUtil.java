/*
 * Converts between an int and the four bytes of the length prefix, and prints bytes as
 * space-separated hex, e.g. {1, -1} gives "01 ff".
 */
package de.altania.jarmi.common;

import java.nio.charset.StandardCharsets;

/**
 * Helpers for the jarmi wire format: the intro and the 4-byte length prefix.
 */
public class JarmiUtil
{
    public static final byte[] JARMI_BYTES = "JARMI"
            .getBytes(StandardCharsets.US_ASCII);

    public static byte[] intToByteArray(int value)
    {
        // Most significant byte first: 258 becomes {0, 0, 1, 2}.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
                (byte) (value >>> 8), (byte) value };
    }

    public static int byteArrayToInt(byte[] bytes)
    {
        // Masking with 0xFF undoes sign extension; without it a byte such as 0x80 would count as
        // -128 and set every higher bit.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16
                | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    public static String toString(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
        {
            builder.append(String.format("%02x ", b));
        }
        return builder.toString().trim();
    }
}
