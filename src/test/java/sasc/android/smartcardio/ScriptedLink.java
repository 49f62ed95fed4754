/*
 * Stands in for the reader link in CCID tests. Tests queue raw reply messages, the code under test
 * sends and receives through the link, and helpers show what was sent as hex. Each reply is
 * stamped at receive time with the sequence number of the last message sent, so scripts need not
 * predict sequence numbers. Control transfers always return 0.
 */
package sasc.android.smartcardio;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import sasc.android.usb.CcidDescriptor;

/**
 * A reader link answering from a script: each receive returns the next queued reply, tagged
 * with the sequence of the last message sent. Records what was sent and the read timeouts.
 */
final class ScriptedLink implements CardLink {

    final List<byte[]> sent = new ArrayList<>();
    final List<Integer> timeouts = new ArrayList<>();
    private final Deque<byte[]> replies = new ArrayDeque<>();
    /**
     * Sequence of the last message sent; it is written into each reply's byte 6 when that reply is
     * received.
     */
    private int seq;

    /** A terminal on this link whose CCID descriptor has the given dwFeatures, IFSD 254 and messages up to 271 bytes. */
    CcidTerminal terminal(int features) {
        CcidTerminal terminal = new CcidTerminal(0x076B3021, this, TransportType.USB);
        // Descriptor bytes: 28 holds IFSD 254, 40 to 43 hold dwFeatures little-endian, and 44 and
        // 45 hold the maximum message length 0x010F, 271.
        byte[] d = new byte[54];
        d[28] = (byte) 254;
        for (int i = 0; i < 4; i++) {
            d[40 + i] = (byte) (features >> (8 * i));
        }
        d[44] = 0x0F;
        d[45] = 0x01;
        terminal.setCcidDescriptor(new CcidDescriptor(new ByteArrayInputStream(d)));
        return terminal;
    }

    ScriptedLink reply(int type, int status, int error, String data) {
        byte[] bytes = bytes(data);
        // A 10-byte reply header followed by the data; byte 1 is the low byte of the length, byte
        // 7 the status and byte 8 the error.
        byte[] raw = new byte[10 + bytes.length];
        raw[0] = (byte) type;
        raw[1] = (byte) bytes.length;
        raw[7] = (byte) status;
        raw[8] = (byte) error;
        System.arraycopy(bytes, 0, raw, 10, bytes.length);
        replies.add(raw);
        return this;
    }

    /** A successful RDR_to_PC_DataBlock. */
    ScriptedLink data(String data) {
        return reply(0x80, 0, 0, data);
    }

    /** A T=1 block: the given prologue and information field plus its LRC. */
    ScriptedLink block(String block) {
        return data(withLrc(block));
    }

    static String withLrc(String block) {
        return block + " " + hex(new byte[]{lrc(bytes(block))});
    }

    @Override
    public CcidBulkResponse receive(int timeout, int max, int earliestSeq) {
        // Replies come out first in, first out; running out means the script is short and fails
        // the test.
        byte[] raw = replies.poll();
        if (raw == null) {
            throw new AssertionError("no reply scripted");
        }
        timeouts.add(timeout);
        raw[6] = (byte) seq;
        return new CcidBulkResponse(raw, 0, raw.length);
    }

    @Override
    public void send(CcidMessage msg) {
        // Copied so the record keeps the bytes as they were when sent.
        sent.add(msg.getBytes().clone());
        seq = msg.getSequence();
    }

    @Override
    public String getName() {
        return "scripted";
    }

    @Override
    public int transmit(int requestType, int request, int value, byte[] bytes, int length, int timeout) {
        return 0;
    }

    /** Message i as sent: type, the three parameter bytes and the data (length, slot and sequence left out). */
    String sent(int i) {
        byte[] raw = sent.get(i);
        // Drops the four length bytes, slot and sequence; a 14-byte message with 4 data bytes
        // shows as 8 bytes.
        byte[] shown = new byte[raw.length - 6];
        shown[0] = raw[0];
        System.arraycopy(raw, 7, shown, 1, shown.length - 1);
        return hex(shown);
    }

    /** The data of message i. */
    String sentData(int i) {
        byte[] raw = sent.get(i);
        byte[] data = new byte[raw.length - 10];
        System.arraycopy(raw, 10, data, 0, data.length);
        return hex(data);
    }

    static byte lrc(byte[] b) {
        // XOR of all bytes: for 00 C1 01 FE the LRC is 3E.
        byte x = 0;
        for (byte v : b) {
            x ^= v;
        }
        return x;
    }

    static byte[] bytes(String hex) {
        String s = hex.replace(" ", "");
        // Spaces are removed first; an odd final digit is dropped by the integer division.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte v : b) {
            // Masked to 0 to 255 so negative bytes print as two digits.
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", v & 0xFF));
        }
        return sb.toString();
    }
}
