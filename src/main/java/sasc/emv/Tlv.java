/*
 * Parses card answers into a tree of objects, each with a tag, a value and children. It offers
 * depth-first lookup by tag and an indented printout that uses the data element table. parse is
 * the entry point: it wraps the recursive parseObjects, so an index or size error at any depth
 * becomes a SmartCardException. Values are copies taken from the input, so the input array can be
 * reused afterwards.
 */
package sasc.emv;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sasc.data.DataTableLoader;
import sasc.smartcard.SmartCardException;
import sasc.util.ByteUtil;

/**
 * One BER-TLV data object (EMV Book 3 annex B). The tag is kept as an int of its bytes (9F38 is
 * 0x9F38); a constructed object (tag bit 6 set) has its value parsed into children.
 */
public final class Tlv {

    private final int tag;
    private final byte[] value;
    private final List<Tlv> children;

    private Tlv(int tag, byte[] value, List<Tlv> children) {
        this.tag = tag;
        this.value = value;
        this.children = children;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public List<Tlv> getChildren() {
        return children;
    }

    /**
     * Parses consecutive data objects; 00 bytes between objects are padding. Malformed data (a
     * tag or length running past the end) throws SmartCardException.
     */
    public static List<Tlv> parse(byte[] data) {
        try {
            return parseObjects(data);
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            throw new SmartCardException("Malformed TLV data: " + ByteUtil.toHex(data), e);
        }
    }

    private static List<Tlv> parseObjects(byte[] data) {
        List<Tlv> result = new ArrayList<Tlv>();
        int i = 0;
        while (i < data.length) {
            // A 00 is skipped only where a tag would start; inside a value it is data.
            if (data[i] == 0x00) {
                i++;
                continue;
            }
            // Whether an object is constructed is decided by its first tag byte alone, before any
            // following tag bytes are read.
            boolean constructed = (data[i] & 0x20) != 0;
            int tag = data[i] & 0xFF;
            if ((data[i++] & 0x1F) == 0x1F) {
                // subsequent tag bytes follow while bit 8 is set
                do {
                    tag = (tag << 8) | (data[i] & 0xFF);
                } while ((data[i++] & 0x80) != 0);
            }
            int len = data[i++] & 0xFF;
            // Values up to 0x7F use the short form. 0x81 means one length byte follows, and 0x82
            // means two. Example: 5F 20 1A is tag 0x5F20 with 26 value bytes.
            if (len > 0x80) {
                int n = len & 0x7F;
                len = ByteUtil.byteArrayToInt(data, i, n);
                i += n;
            }
            byte[] value = new byte[len];
            // A length running past the end makes arraycopy throw, and parse turns that into
            // SmartCardException.
            System.arraycopy(data, i, value, 0, len);
            i += len;
            // Children are parsed from the copied value, so their errors surface through the same
            // catch in parse.
            List<Tlv> children = constructed ? parseObjects(value) : Collections.<Tlv>emptyList();
            result.add(new Tlv(tag, value, children));
        }
        return result;
    }

    /** The first object with the tag, searched depth first through constructed objects. */
    public static Tlv find(List<Tlv> tlvs, int tag) {
        // A parent is checked before its children, and a child before the parent's later siblings.
        for (Tlv tlv : tlvs) {
            if (tlv.tag == tag) {
                return tlv;
            }
            Tlv found = find(tlv.children, tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The value of the first object with the tag, or null. */
    public static byte[] findValue(List<Tlv> tlvs, int tag) {
        Tlv tlv = find(tlvs, tag);
        return tlv != null ? tlv.value : null;
    }

    public static String tagToHex(int tag) {
        // 0x5A gives "5A", 0x9F38 gives "9F38", and three-byte tags give six digits.
        return String.format(tag > 0xFFFF ? "%06X" : tag > 0xFF ? "%04X" : "%02X", tag);
    }

    /**
     * Prints the objects one per line with their tag names, children indented; values of text
     * formats (an, ans) also as text.
     */
    public static void print(PrintWriter pw, List<Tlv> tlvs, int indent) {
        for (Tlv tlv : tlvs) {
            String line = ByteUtil.indent(indent) + tagToHex(tlv.tag) + " " + DataTableLoader.getName(tlv.tag);
            // A constructed object with an empty value has no children and prints as a value line.
            if (!tlv.children.isEmpty()) {
                pw.println(line);
                print(pw, tlv.children, indent + 2);
            } else {
                String format = DataTableLoader.getFormat(tlv.tag);
                // startsWith("an") covers both an and ans; each byte becomes one character.
                String text = format.startsWith("an") ? " (" + new String(tlv.value, java.nio.charset.StandardCharsets.ISO_8859_1) + ")" : "";
                pw.println(line + ": " + ByteUtil.toHex(tlv.value) + text);
            }
        }
    }
}
