package sasc.android.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a device: an EMV payment card, not the real thing. A small personalisation of its
 * own: the contactless (PPSE) and contact (PSE, SFI 1) directories, one EMV application (Visa AID,
 * PDOL, format 2 processing options fetched with GET RESPONSE, two records with track 2,
 * cardholder name, PAN and expiry) and one proprietary non-EMV application that refuses GET
 * PROCESSING OPTIONS. It answers SELECT by name, GET PROCESSING OPTIONS, READ RECORD and GET
 * RESPONSE with real TLV data; other commands get 6D00. A torn card throws IOException and stays
 * gone.
 */
public class EmvCardStandIn {

    static final String EMV_AID = "A0000000031010";
    static final String OTHER_AID = "F05354414E442D494E";
    static final String PAN = "4000001234567899";
    static final String CARDHOLDER = "CARDHOLDER/STAND-IN";
    private static final String HISTORICAL = "454D562D5354414E442D494E"; // "EMV-STAND-IN"
    private static final String PDOL = "9F66049F02069F37045F2A02";
    /** The length of the PDOL data: 4 + 6 + 4 + 2. */
    private static final int PDOL_DATA_LENGTH = 16;

    /** A selectable file: its FCI, its answer to GET PROCESSING OPTIONS and its records. */
    private static final class Application {
        final byte[] fci;
        final byte[] processingOptions;
        final Map<Integer, byte[]> records = new HashMap<Integer, byte[]>();

        Application(byte[] fci, byte[] processingOptions) {
            this.fci = fci;
            this.processingOptions = processingOptions;
        }
    }

    private final byte[] atr;
    private final byte[] historicalBytes;
    private final Map<String, Application> files = new HashMap<String, Application>();
    private Application selected;
    private byte[] pending = new byte[0];
    private boolean tearAtReadRecord;
    private boolean gone;

    /** One EMV application and one non-EMV application, listed in the PPSE and the PSE. */
    public EmvCardStandIn() {
        this(true);
    }

    public static EmvCardStandIn withoutEmvApplication() {
        return new EmvCardStandIn(false);
    }

    /** A Yubikey NEO (firmware 3.3.0): PC/SC ATR and the OTP applet, no payment application. */
    public static EmvCardStandIn yubikeyNeo() {
        String historical = "41373030364347203234325231"; // "A7006CG 242R1"
        EmvCardStandIn neo = new EmvCardStandIn(hex("3B8D8001" + historical + "3F"), hex(historical));
        neo.files.put("A000000527200101", new Application(hex("030300050000"), null));
        return neo;
    }

    private EmvCardStandIn(byte[] atr, byte[] historicalBytes) {
        this.atr = atr;
        this.historicalBytes = historicalBytes;
    }

    private EmvCardStandIn(boolean withEmvApplication) {
        this(hex("3B6C0000" + HISTORICAL), hex(HISTORICAL));
        byte[] emvEntry = tlv("61", tlv("4F", hex(EMV_AID)), tlv("50", text("STAND-IN DEBIT")), hex("870101"));
        byte[] otherEntry = tlv("61", tlv("4F", hex(OTHER_AID)), tlv("50", text("STAND-IN LOYALTY")));
        byte[] entries = withEmvApplication ? concat(emvEntry, otherEntry) : otherEntry;

        files.put(toHex(text("2PAY.SYS.DDF01")), new Application(tlv("6F", tlv("84", text("2PAY.SYS.DDF01")),
                tlv("A5", tlv("BF0C", entries))), null));
        Application pse = new Application(tlv("6F", tlv("84", text("1PAY.SYS.DDF01")),
                tlv("A5", hex("880101"), tlv("5F2D", text("en")))), null);
        pse.records.put(0x0101, tlv("70", entries));
        files.put(toHex(text("1PAY.SYS.DDF01")), pse);

        files.put(OTHER_AID, new Application(tlv("6F", tlv("84", hex(OTHER_AID)),
                tlv("A5", tlv("50", text("STAND-IN LOYALTY")))), null));
        if (withEmvApplication) {
            Application emv = new Application(tlv("6F", tlv("84", hex(EMV_AID)), tlv("A5",
                    tlv("50", text("STAND-IN DEBIT")), hex("870101"), tlv("9F38", hex(PDOL)),
                    tlv("5F2D", text("en")), tlv("9F12", text("Stand-in Debit")))),
                    // format 2: AIP, AFL = SFI 1 record 1 and SFI 2 record 1
                    tlv("77", hex("82021980"), tlv("94", hex("0801010010010100"))));
            emv.records.put(0x0101, tlv("70", tlv("57", hex(PAN + "D29122010000000000000F")),
                    tlv("5F20", text(CARDHOLDER)), tlv("9F1F", text("0000000000"))));
            emv.records.put(0x0201, tlv("70", tlv("5A", hex(PAN)), hex("5F2403291231"), hex("5F2503240101"),
                    hex("5F28020978"), hex("5F340100")));
            files.put(EMV_AID, emv);
        }
    }

    public byte[] getAtr() {
        return atr.clone();
    }

    public byte[] getHistoricalBytes() {
        return historicalBytes.clone();
    }

    /** The NFC UID (7 bytes, NXP manufacturer code 04). */
    public byte[] getId() {
        return hex("04E15354414E44");
    }

    public synchronized void setTearAtReadRecord(boolean tear) {
        tearAtReadRecord = tear;
    }

    /** A short command APDU in, the response APDU (data, SW1, SW2) out. */
    public synchronized byte[] process(byte[] apdu) throws IOException {
        if (gone) {
            throw new IOException("Card removed");
        }
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        switch (apdu[1] & 0xFF) {
            case 0xA4: // SELECT by name
                selected = apdu[2] == 0x04 ? files.get(toHex(data)) : null;
                return selected != null ? answer(selected.fci) : sw(0x6A82);
            case 0xA8: // GET PROCESSING OPTIONS
                if (selected == null || selected.processingOptions == null) {
                    return sw(0x6D00);
                }
                if (lc != PDOL_DATA_LENGTH + 2 || data[0] != (byte) 0x83 || data[1] != PDOL_DATA_LENGTH) {
                    return sw(0x6700);
                }
                pending = selected.processingOptions;
                return sw(0x6100 | pending.length);
            case 0xB2: // READ RECORD
                if (tearAtReadRecord) {
                    gone = true;
                    throw new IOException("Card torn away during READ RECORD");
                }
                byte[] record = selected == null || (apdu[3] & 0x07) != 0x04 ? null
                        : selected.records.get(((apdu[3] & 0xFF) >> 3) << 8 | (apdu[2] & 0xFF));
                return record != null ? answer(record) : sw(0x6A83);
            case 0xC0: // GET RESPONSE
                if (pending.length == 0) {
                    return sw(0x6985);
                }
                byte[] response = answer(pending);
                pending = new byte[0];
                return response;
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] answer(byte[] data) {
        return concat(data, sw(0x9000));
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    /** A BER-TLV object: tag (hex), length (one byte, or 81 xx), the parts as value. */
    private static byte[] tlv(String tag, byte[]... parts) {
        byte[] value = concat(parts);
        byte[] length = value.length < 0x80 ? new byte[]{(byte) value.length} : new byte[]{(byte) 0x81, (byte) value.length};
        return concat(hex(tag), length, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] hex(String s) {
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
