/*
 * Static helpers that convert between bytes, hex text and unsigned integers for APDU logging and
 * parsing. Every hex formatter ends in byteToHex, and every multi-byte parser in byteArrayToInt or
 * bytesToInt, so a change of format or byte order made there reaches all the aliases. fromHex
 * reverses toHex: fromHex(toHex(x)) gives the same bytes back. The remaining methods are
 * independent text helpers for indentation, ASCII previews, stack traces and reading a stream.
 */
package sasc.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Byte and hex helpers. Hex is upper case, byte pairs separated by a space ("3B 8D 80"). Several
 * names from older callers mean the same thing and delegate to one body.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * Parses hex digits; whitespace between them is ignored and case does not matter.
     */
    public static byte[] fromHex(String hex) {
        // Whitespace is removed before the length check, so "00 A4" counts as four digits and
        // parses to two bytes.
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Each pair is parsed in base 16 and narrowed to a byte, so "A4" becomes 164 and is
            // stored as -92.
            result[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static byte[] hexToBytes(String hex) {
        return fromHex(hex);
    }

    /**
     * len bytes from offset as hex pairs separated by a space; "" for null or nothing.
     */
    public static String toHex(byte[] data, int offset, int len) {
        if (data == null) {
            return "";
        }
        // Each byte takes two digits plus one separator, so len * 3 is enough capacity.
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = offset; i < offset + len; i++) {
            // The separator goes before every byte except the first: {0x3B, 0x8D} gives "3B 8D"
            // with no trailing space.
            if (i > offset) {
                sb.append(' ');
            }
            sb.append(byteToHex(data[i]));
        }
        return sb.toString();
    }

    public static String toHex(byte[] data) {
        // A null array gets length 0 here and is turned into "" by the overload.
        return toHex(data, 0, data == null ? 0 : data.length);
    }

    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    public static String toHexString(byte[] data, int offset, int len) {
        return toHex(data, offset, len);
    }

    public static String bytesToHex(byte[] data) {
        return toHex(data);
    }

    public static String bytesToString(byte[] data) {
        return toHex(data);
    }

    public static String arrayToString(byte[] data) {
        return toHex(data);
    }

    public static String describeBytes(byte[] data) {
        return toHex(data);
    }

    public static String formatForDisplay(byte[] data) {
        return toHex(data);
    }

    public static String toReadableString(byte[] data) {
        return toHex(data);
    }

    public static String rangeToString(byte[] data, int offset, int len) {
        return toHex(data, offset, len);
    }

    /** Two upper-case hex digits. */
    public static String byteToHex(byte b) {
        // Masking gives 0..255, so the byte -102 prints as "9A" and not with a sign.
        return String.format("%02X", b & 0xFF);
    }

    public static String toHex(byte b) {
        return byteToHex(b);
    }

    public static String toHexString(byte b) {
        return byteToHex(b);
    }

    public static String byteToString(byte b) {
        return byteToHex(b);
    }

    /** Upper-case hex, at least two digits. */
    public static String intToHex(int i) {
        // The value is not masked: 0x123 gives "123" and a negative int gives eight digits.
        return String.format("%02X", i);
    }

    public static String toHex(int i) {
        return intToHex(i);
    }

    public static String toHexString(int i) {
        return intToHex(i);
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /** (high << 8) | low, both unsigned. */
    public static int bytesToInt(byte high, byte low) {
        // For example, 0x90 and 0x00 give 0x9000, that is 36864.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static int makeWord(byte high, byte low) {
        return bytesToInt(high, low);
    }

    public static int combineBytes(byte high, byte low) {
        return bytesToInt(high, low);
    }

    /** Big-endian: the byte at offset is the most significant. */
    public static int byteArrayToInt(byte[] data, int offset, int len) {
        int value = 0;
        for (int i = offset; i < offset + len; i++) {
            // Each byte shifts the earlier ones up by eight bits: {0x01, 0x02} gives 258. With
            // more than four bytes the earliest ones are shifted out of the int.
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    public static int byteArrayToInt(byte[] data) {
        return byteArrayToInt(data, 0, data.length);
    }

    public static int rangeToInt(byte[] data, int offset, int len) {
        return byteArrayToInt(data, offset, len);
    }

    /** Four bytes, big-endian. */
    public static byte[] intToBytes(int i) {
        // The shifts are unsigned and the cast keeps the low eight bits: 258 gives 00 00 01 02,
        // the inverse of byteArrayToInt on four bytes.
        return new byte[]{(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i};
    }

    /** Bit 1 is 0x01, bit 8 is 0x80. */
    public static boolean isBitSet(byte b, int bit) {
        // Bits are numbered from 1: isBitSet(0x80, 8) tests mask 1 << 7 and is true.
        return (b & (1 << (bit - 1))) != 0;
    }

    public static String indent(int level) {
        StringBuilder sb = new StringBuilder(level);
        for (int i = 0; i < level; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** Printable ASCII as is, anything else as '.'. */
    public static String toAsciiString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data) {
            // Java bytes are signed, so 0x80..0xFF are negative and print as '.' like the control
            // characters.
            sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return sb.toString();
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Reads the stream to its end and decodes it with the given charset. */
    public static String readText(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 only at end of stream; each pass copies exactly the n bytes it got. The
        // stream is left open for the caller.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        return out.toString(charset);
    }
}
