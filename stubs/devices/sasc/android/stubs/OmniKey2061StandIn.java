/*
 * Each connect starts a daemon thread running serve, which gathers the app's bytes until take
 * finds a whole ping or frame. A byte that starts neither is skipped alone, and so is the first
 * byte of a frame with a bad length or XOR. Unlike a one-slot CCID reader, this one never checks
 * bSlot: every command is answered for its one slot, and the slot number is echoed back.
 */
package sasc.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for a device: a Bluetooth OmniKey 2061 contact card reader, not the real thing. It is
 * a bonded device of class 0x0500 (peripheral, uncategorized) offering the one SPP service. Over
 * its RFCOMM link (ShadowSppSocket) it speaks the reader's framing: CCID messages framed as 0xA5,
 * message, XOR of the message, answered in the same framing (an APDU-level reader: XfrBlock
 * carries a whole APDU to the card); a ping A9 73 73 answered by the pong A9 74 74; slot changes
 * sent as A3 50 status XOR (status bit 0x01 card present, 0x02 changed). A card that fails
 * (IOException) is gone: the reader reports it removed.
 */
public final class OmniKey2061StandIn {

    public static final String ADDRESS = "00:0D:18:20:61:01";
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final byte[] PONG = {(byte) 0xA9, 0x74, 0x74};
    /** bmCommandStatus failed; bError for an absent or mute card, and for an unsupported command. */
    private static final int FAILED = 0x40;
    private static final int ICC_MUTE = 0xFE;
    private static final int CMD_NOT_SUPPORTED = 0x00;

    private final BluetoothDevice device;
    private volatile EmvCardStandIn card;
    private volatile boolean powered;
    private volatile boolean mute;
    private volatile int unansweredPings;
    /** The link to the connected app, null before the first connect. */
    private volatile BytePipe toApp;

    private OmniKey2061StandIn(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Gives the phone Bluetooth, switches it on and pairs the reader with it (the adapter of the
     * context's BluetoothManager, the same one BluetoothAdapter.getDefaultAdapter() gives).
     */
    public static OmniKey2061StandIn pairAndEnable(Context ctx) {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName("OMNIKEY 2061");
        shadowDevice.setBluetoothClass(new BluetoothClass(0x0500));
        shadowDevice.setUuids(new ParcelUuid[] {new ParcelUuid(SPP_UUID)});
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        OmniKey2061StandIn reader = new OmniKey2061StandIn(device);
        ShadowSppSocket.register(ADDRESS, reader);
        return reader;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Puts the card into the slot; a connected app is told at once. */
    public void insert(EmvCardStandIn card) {
        this.card = card;
        powered = false;
        notifySlot(0x03);
    }

    /** Pulls the card out; a connected app is told at once. */
    public void remove() {
        card = null;
        powered = false;
        notifySlot(0x02);
    }

    /** A hung reader: it still takes what the app writes but answers nothing, not even pings. */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /** The pings let pass while mute. */
    public int getUnansweredPings() {
        return unansweredPings;
    }

    /** Writes bytes to the app as they are, in one piece, and returns once the app has read them. */
    public void sendRaw(byte[] bytes) throws IOException {
        BytePipe link = toApp;
        if (link == null) {
            throw new IOException("not connected");
        }
        link.out.write(bytes);
        try {
            link.awaitDrained();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The app's socket has connected: serve it on a thread of its own until it closes. */
    void attach(final BytePipe fromApp, final BytePipe link) {
        toApp = link;
        Thread thread = new Thread("OmniKey 2061 stand-in") {
            @Override
            public void run() {
                serve(fromApp, link);
            }
        };
        thread.setDaemon(true);
        thread.start();
        // A card already in the slot is announced as an insertion.
        if (card != null) {
            notifySlot(0x03);
        }
    }

    private void serve(BytePipe fromApp, BytePipe link) {
        byte[] buf = new byte[1 + 10 + 65536 + 1];
        int len = 0;
        try {
            while (true) {
                len += fromApp.in.read(buf, len, buf.length - len);
                int used;
                while ((used = take(buf, len, link)) > 0) {
                    System.arraycopy(buf, used, buf, 0, len - used);
                    len -= used;
                }
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /** Handles the frame at the start of buf: the bytes it used, 0 while it is incomplete. */
    private int take(byte[] buf, int len, BytePipe link) throws IOException {
        if (len >= 1 && buf[0] == (byte) 0xA9) {
            if (len < 3) {
                return 0;
            }
            if (buf[1] != 0x73 || buf[2] != 0x73) {
                return 1;
            }
            if (mute) {
                unansweredPings++;
            } else {
                link.out.write(PONG);
            }
            return 3;
        }
        if (len >= 1 && buf[0] == (byte) 0xA5) {
            if (len < 6) {
                return 0;
            }
            int dataLen = (buf[2] & 0xff) | (buf[3] & 0xff) << 8 | (buf[4] & 0xff) << 16 | (buf[5] & 0xff) << 24;
            if (dataLen < 0 || dataLen > 65536) {
                return 1;
            }
            int total = 1 + 10 + dataLen + 1;
            if (len < total) {
                return 0;
            }
            if (xor(buf, 1, total - 2) != buf[total - 1]) {
                return 1;
            }
            if (!mute) {
                EmvCardStandIn before = card;
                link.out.write(frame(answer(Arrays.copyOfRange(buf, 1, total - 1))));
                if (before != null && card == null) {
                    // the card failed during the exchange: it is gone
                    link.out.write(slotChange(0x02));
                }
            }
            return total;
        }
        return len >= 1 ? 1 : 0;
    }

    /** The CCID response to one command message (CCID 1.1 §6.1, §6.2). */
    private byte[] answer(byte[] msg) {
        byte[] data = Arrays.copyOfRange(msg, 10, msg.length);
        EmvCardStandIn c = card;
        switch (msg[0]) {
            // bPowerSelect (msg[7]) is ignored, so the card is powered whatever voltage the
            // command asks for.
            case 0x62: // PC_to_RDR_IccPowerOn -> RDR_to_PC_DataBlock with the ATR
                if (c == null) {
                    return response(0x80, msg, FAILED | 0x02, ICC_MUTE, 0, null);
                }
                powered = true;
                return response(0x80, msg, 0x00, 0, 0, c.getAtr());
            case 0x63: // PC_to_RDR_IccPowerOff -> RDR_to_PC_SlotStatus
                powered = false;
                return response(0x81, msg, iccStatus(c), 0, 0, null);
            case 0x65: // PC_to_RDR_GetSlotStatus -> RDR_to_PC_SlotStatus
                return response(0x81, msg, iccStatus(c), 0, 0, null);
            // The parameters come back exactly as sent and are not kept, where a reader answers
            // with those it applied; GetParameters falls to the default here, so it fails as not
            // supported.
            case 0x61: // PC_to_RDR_SetParameters -> RDR_to_PC_Parameters, the parameters taken
                if (c == null) {
                    return response(0x82, msg, FAILED | 0x02, ICC_MUTE, msg[7], null);
                }
                return response(0x82, msg, iccStatus(c), 0, msg[7], data);
            // There is no chaining: the level parameter is ignored, any APDU of up to the 65536
            // bytes that serve accepts goes to the card in one message, and the whole response
            // comes back in one DataBlock.
            case 0x6F: // PC_to_RDR_XfrBlock -> RDR_to_PC_DataBlock with the card's response APDU
                if (c == null || !powered) {
                    return response(0x80, msg, FAILED | iccStatus(c), ICC_MUTE, 0, null);
                }
                try {
                    return response(0x80, msg, 0x00, 0, 0, c.process(data));
                } catch (IOException e) {
                    card = null;
                    powered = false;
                    return response(0x80, msg, FAILED | 0x02, ICC_MUTE, 0, null);
                }
            case 0x6B: // PC_to_RDR_Escape -> RDR_to_PC_Escape: this stand-in knows no vendor commands
                return response(0x83, msg, FAILED | iccStatus(c), CMD_NOT_SUPPORTED, 0, null);
            default:
                return response(0x81, msg, FAILED | iccStatus(c), CMD_NOT_SUPPORTED, 0, null);
        }
    }

    /** bmICCStatus: 0 present and active, 1 present and inactive, 2 no card. */
    private int iccStatus(EmvCardStandIn c) {
        return c == null ? 0x02 : powered ? 0x00 : 0x01;
    }

    /** A response message echoing the command's slot and sequence number. */
    private static byte[] response(int type, byte[] cmd, int status, int error, int specific, byte[] data) {
        int n = data == null ? 0 : data.length;
        byte[] r = new byte[10 + n];
        r[0] = (byte) type;
        r[1] = (byte) n;
        r[2] = (byte) (n >> 8);
        r[3] = (byte) (n >> 16);
        r[4] = (byte) (n >> 24);
        r[5] = cmd[5];
        r[6] = cmd[6];
        r[7] = (byte) status;
        r[8] = (byte) error;
        r[9] = (byte) specific;
        if (n > 0) {
            System.arraycopy(data, 0, r, 10, n);
        }
        return r;
    }

    /** 0xA5, the message, the XOR of the message. */
    public static byte[] frame(byte[] msg) {
        byte[] f = new byte[msg.length + 2];
        f[0] = (byte) 0xA5;
        System.arraycopy(msg, 0, f, 1, msg.length);
        f[f.length - 1] = xor(msg, 0, msg.length);
        return f;
    }

    private static byte[] slotChange(int status) {
        return new byte[] {(byte) 0xA3, 0x50, (byte) status, (byte) (0x50 ^ status)};
    }

    private void notifySlot(int status) {
        BytePipe link = toApp;
        if (link != null) {
            try {
                link.out.write(slotChange(status));
            } catch (IOException e) {
                // no app connected: nobody to tell
            }
        }
    }

    private static byte xor(byte[] b, int off, int len) {
        byte x = 0;
        for (int i = off; i < off + len; i++) {
            x ^= b[i];
        }
        return x;
    }
}
