/*
 * Holds the tag-to-value data a terminal supplies and the fallback AID list. initDefaults sets the
 * fixed values and the AIDs, and applySettings adds the per-session date, time and random number.
 * Both should run before EmvSession fills a PDOL, because a tag with no value here is sent as
 * zeros.
 */
package sasc.emv;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sasc.util.ByteUtil;

/**
 * The terminal's side of a session: its data elements (answers to the card's PDOL) and the AIDs
 * tried when the card has no payment system directory.
 */
public final class EmvConfig {

    private final Map<Integer, byte[]> terminalData = new HashMap<Integer, byte[]>();
    private final List<byte[]> aids = new ArrayList<byte[]>();

    /** A purchase of zero, in euro, at an attended online-capable terminal. */
    public void initDefaults() {
        terminalData.put(0x9F66, ByteUtil.fromHex("36 00 00 00")); // TTQ: contact and qVSDC, online PIN, signature
        terminalData.put(0x9F02, ByteUtil.fromHex("00 00 00 00 00 00"));
        terminalData.put(0x9F03, ByteUtil.fromHex("00 00 00 00 00 00"));
        terminalData.put(0x9F1A, ByteUtil.fromHex("02 76"));
        terminalData.put(0x5F2A, ByteUtil.fromHex("09 78"));
        terminalData.put(0x95, ByteUtil.fromHex("00 00 00 00 00"));
        terminalData.put(0x9C, ByteUtil.fromHex("00"));
        terminalData.put(0x9F35, ByteUtil.fromHex("22"));
        terminalData.put(0x9F33, ByteUtil.fromHex("E0 F0 C8"));
        terminalData.put(0x9F40, ByteUtil.fromHex("60 00 F0 A0 01"));
        // Cleared first so that calling initDefaults twice does not list each AID twice; the
        // terminal data needs no clearing because the same keys are overwritten.
        aids.clear();
        for (String aid : new String[]{"A0000000031010", "A0000000032010", "A0000000041010", "A0000000043060",
                "A00000002501", "A0000001523010", "A0000000651010"}) {
            aids.add(ByteUtil.fromHex(aid));
        }
    }

    /** Today's date and time and a fresh unpredictable number. */
    public void applySettings() {
        Date now = new Date();
        // The formatted digits are parsed as hex, so each pair of decimal digits becomes one byte
        // holding them as two nibbles: "123456" gives 12 34 56. The JVM's default time zone
        // applies.
        terminalData.put(0x9A, ByteUtil.fromHex(new SimpleDateFormat("yyMMdd").format(now)));
        terminalData.put(0x9F21, ByteUtil.fromHex(new SimpleDateFormat("HHmmss").format(now)));
        byte[] unpredictable = new byte[4];
        // Each call draws a new number and replaces the previous one under the same tag.
        new SecureRandom().nextBytes(unpredictable);
        terminalData.put(0x9F37, unpredictable);
    }

    /** The terminal's value for the tag, or null. */
    public byte[] getTerminalData(int tag) {
        return terminalData.get(tag);
    }

    public List<byte[]> getAids() {
        return aids;
    }
}
