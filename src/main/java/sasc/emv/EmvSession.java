/*
 * Drives the card reading over a CardConnection. initCard finds the applications; then, for each
 * one, the caller runs selectApplication, initiateProcessing and readRecords in that order, and
 * the three share the current field. selectApplication sets current only on success, and the two
 * later steps do nothing while it is null, so a failed selection skips the rest for that
 * application. Every command passes through transmit, which handles 6Cxx and 61xx answers, and
 * every answer is decoded by parse after its status word is removed.
 */
package sasc.emv;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sasc.card.EmvCard;
import sasc.data.DataTableLoader;
import sasc.smartcard.SmartCardException;
import sasc.terminal.CardException;
import sasc.terminal.CardConnection;
import sasc.util.ByteUtil;
import sasc.util.LogLevel;
import sasc.util.LogManager;

/**
 * Reads a card the EMV way (EMV Book 1 chapter 12, Book 3 chapter 10): the applications from the
 * contactless (PPSE) or contact (PSE) directory, else by the configured AIDs; then per application
 * SELECT, GET PROCESSING OPTIONS and the records the AFL names. Commands and answers are logged at
 * DEBUG, their decoded data at ALL, the steps at INFO.
 */
public final class EmvSession {

    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);

    private final EmvConfig config;
    private final CardConnection terminal;
    /** The application last selected successfully, or null. */
    private EmvApplication current;

    private EmvSession(EmvConfig config, CardConnection terminal) {
        this.config = config;
        this.terminal = terminal;
    }

    public static EmvSession create(EmvConfig config, CardConnection terminal) {
        return new EmvSession(config, terminal);
    }

    /** Finds the card's applications: PPSE, then PSE, then each configured AID. */
    public EmvCard initCard() throws CardException {
        LogManager.log("Selecting PPSE (2PAY.SYS.DDF01)");
        // PSE is tried only when the PPSE gave no entries, whether the PPSE was missing or listed
        // none.
        List<EmvApplication> apps = readDirectory(PPSE);
        if (apps.isEmpty()) {
            LogManager.log("Selecting PSE (1PAY.SYS.DDF01)");
            apps = readDirectory(PSE);
        }
        if (apps.isEmpty()) {
            LogManager.log("No payment system directory, trying the known AIDs");
            for (byte[] aid : config.getAids()) {
                byte[] response = transmit(select(aid));
                if (isOk(response)) {
                    // The DF name from the answer is preferred, so the application is recorded
                    // under the name the card reports rather than the configured one.
                    byte[] dfName = Tlv.findValue(parse(response), 0x84);
                    // apps is the mutable list that readDirectory returned, so adding to it works
                    // here.
                    apps.add(new EmvApplication(dfName != null ? dfName : aid));
                }
            }
        }
        for (EmvApplication app : apps) {
            LogManager.log("Found application " + app.getAid());
        }
        // The applications are not yet selected; their AIP, AFL and records are filled in later on
        // these same objects.
        return new EmvCard(terminal.getAtr(), apps);
    }

    /** Selects the application and keeps its label, preferred name and PDOL from the FCI. */
    public void selectApplication(EmvApplication app) throws CardException {
        LogManager.log("Selecting application " + app.getAid());
        // Cleared before sending, so a failed selection leaves no earlier application behind for
        // the later steps.
        current = null;
        byte[] response = transmit(select(app.getAid().getBytes()));
        if (!isOk(response)) {
            LogManager.log("Application not selected: SW " + statusWord(response));
            return;
        }
        List<Tlv> fci = parse(response);
        byte[] value;
        // Only a label that is present replaces one taken from the directory entry.
        if ((value = Tlv.findValue(fci, 0x50)) != null) {
            app.label = text(value);
        }
        if ((value = Tlv.findValue(fci, 0x9F12)) != null) {
            app.preferredName = text(value);
        }
        // Always overwritten, so a missing 9F38 sets the PDOL back to null.
        app.pdol = Tlv.findValue(fci, 0x9F38);
        current = app;
    }

    /**
     * GET PROCESSING OPTIONS with the PDOL filled from the config. An application that refuses it
     * is not an EMV application; that is not an error.
     */
    public void initiateProcessing() throws CardException {
        if (current == null) {
            return;
        }
        LogManager.log("Initiating processing (GET PROCESSING OPTIONS)");
        // With no PDOL the data is empty and the command is 80 A8 00 00 02 83 00 00: Lc 2 covers
        // the 83 tag and its zero length, and the final 00 is Le.
        byte[] pdolData = fillDol(current.pdol, config);
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(new byte[]{(byte) 0x80, (byte) 0xA8, 0x00, 0x00, (byte) (pdolData.length + 2), (byte) 0x83,
                (byte) pdolData.length}, 0, 7);
        command.write(pdolData, 0, pdolData.length);
        command.write(0x00);
        byte[] response = transmit(command.toByteArray());
        if (!isOk(response)) {
            LogManager.log("GET PROCESSING OPTIONS refused (SW " + statusWord(response) + "): not an EMV application");
            // AIP and AFL stay as they were, null for a new object, so readRecords then returns at
            // once.
            current.emvApplication = false;
            return;
        }
        List<Tlv> tlvs = parse(response);
        // A format 1 answer has tag 80 at top level. A format 2 answer sends a template, and
        // findValue still reaches 82 and 94 inside it because it searches children.
        if (!tlvs.isEmpty() && tlvs.get(0).getTag() == 0x80) {
            // format 1: AIP (2 bytes) followed by the AFL
            byte[] value = tlvs.get(0).getValue();
            // Math.min keeps a value shorter than two bytes from throwing; the AFL then starts
            // after whatever AIP bytes there were and may be empty.
            current.aip = Arrays.copyOfRange(value, 0, Math.min(2, value.length));
            current.afl = Arrays.copyOfRange(value, current.aip.length, value.length);
        } else {
            current.aip = Tlv.findValue(tlvs, 0x82);
            current.afl = Tlv.findValue(tlvs, 0x94);
        }
        current.emvApplication = true;
    }

    /**
     * Reads every record the AFL names (4 bytes per entry: SFI << 3, first, last, records for
     * offline authentication). The PAN comes from 5A, else from the track 2 data (57).
     */
    public void readRecords() throws CardException {
        if (current == null || current.afl == null) {
            return;
        }
        byte[] afl = current.afl;
        // The i + 4 <= length test drops a trailing entry of fewer than four bytes.
        for (int i = 0; i + 4 <= afl.length; i += 4) {
            // The SFI is the top five bits: a first byte of 0x08 gives SFI 1, and 0x18 gives SFI
            // 3.
            int sfi = (afl[i] & 0xFF) >> 3;
            // Both ends are taken unsigned and are inclusive; an entry whose first record is
            // greater than its last reads nothing.
            for (int record = afl[i + 1] & 0xFF; record <= (afl[i + 2] & 0xFF); record++) {
                LogManager.log("Reading SFI " + sfi + " record " + record);
                byte[] response = transmit(readRecord(sfi, record));
                /**
                 * A record that fails is logged and skipped, so the rest of the AFL is still read.
                 */
                if (!isOk(response)) {
                    LogManager.log("Record not read: SW " + statusWord(response));
                    continue;
                }
                current.records.put("SFI " + sfi + " record " + record, parse(response));
            }
        }
        // All records are merged so the PAN and name are found wherever they sit; the first match
        // in reading order wins.
        List<Tlv> all = new ArrayList<Tlv>();
        for (List<Tlv> tlvs : current.records.values()) {
            all.addAll(tlvs);
        }
        byte[] value;
        if ((value = Tlv.findValue(all, 0x5A)) != null) {
            // Trailing F nibbles pad an odd-length PAN out to whole bytes and are removed, so
            // digits ending "1234F" end as "1234".
            current.pan = new EmvApplication.Pan(digits(value).replaceAll("F+$", ""));
        } else if ((value = Tlv.findValue(all, 0x57)) != null) {
            String track2 = digits(value);
            // The PAN is the part before the D separator. With no D, indexOf gives -1, Math.max
            // makes it 0, and the PAN is empty.
            current.pan = new EmvApplication.Pan(track2.substring(0, Math.max(0, track2.indexOf('D'))));
        }
        if ((value = Tlv.findValue(all, 0x5F20)) != null) {
            current.cardholderName = text(value);
        }
    }

    /**
     * The values of a data object list (tag, length pairs), each taken from the config and fitted
     * to its length as EMV Book 3 section 5.4 says: format n is padded with leading zeros and cut
     * on the left, cn padded with trailing F, others padded with trailing zeros and cut on the
     * right. A tag the config lacks gives zeros.
     */
    static byte[] fillDol(byte[] dol, EmvConfig config) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (dol == null) {
            return out.toByteArray();
        }
        int i = 0;
        while (i < dol.length) {
            // Tags are read as in Tlv: for 9F 38 the low five bits of 9F are all set, so 38 is
            // appended, and because 38 lacks bit 8 the tag ends as 0x9F38.
            int tag = dol[i] & 0xFF;
            if ((dol[i++] & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (dol[i] & 0xFF);
                } while ((dol[i++] & 0x80) != 0);
            }
            // DOL lengths are one byte, and each field is exactly that long, so the output length
            // is the sum of the DOL lengths.
            int len = dol[i++] & 0xFF;
            byte[] value = config.getTerminalData(tag);
            byte[] field = new byte[len];
            if (value != null) {
                String format = DataTableLoader.getFormat(tag);
                if ("cn".equals(format)) {
                    // Filled with FF first, so the bytes the value does not cover end up as F
                    // padding.
                    Arrays.fill(field, (byte) 0xFF);
                }
                int n = Math.min(len, value.length);
                if ("n".equals(format)) {
                    // Right-aligned. A 4-byte value in a 6-byte field lands in its last four bytes
                    // after two 00 bytes; in a 2-byte field, only its last two bytes are kept.
                    System.arraycopy(value, value.length - n, field, len - n, n);
                } else {
                    // Left-aligned: value bytes beyond len are dropped, and uncovered field bytes
                    // stay 00, or FF for cn.
                    System.arraycopy(value, 0, field, 0, n);
                }
            }
            out.write(field, 0, len);
        }
        return out.toByteArray();
    }

    private List<EmvApplication> readDirectory(byte[] name) throws CardException {
        List<EmvApplication> apps = new ArrayList<EmvApplication>();
        byte[] response = transmit(select(name));
        if (!isOk(response)) {
            LogManager.log("Directory not found: SW " + statusWord(response));
            return apps;
        }
        List<Tlv> fci = parse(response);
        addEntries(apps, fci);
        // Tag 88 names the short file holding further directory records; only a one-byte value is
        // used.
        byte[] sfi = Tlv.findValue(fci, 0x88);
        if (sfi != null && sfi.length == 1) {
            // Records 1, 2, … are read until the first answer that is not 9000, which ends the
            // directory.
            for (int record = 1; ; record++) {
                response = transmit(readRecord(sfi[0], record));
                if (!isOk(response)) {
                    break;
                }
                addEntries(apps, parse(response));
            }
        }
        return apps;
    }

    /** Adds an application for every directory entry (template 61) among the objects. */
    private static void addEntries(List<EmvApplication> apps, List<Tlv> tlvs) {
        for (Tlv tlv : tlvs) {
            if (tlv.getTag() == 0x61) {
                byte[] aid = Tlv.findValue(tlv.getChildren(), 0x4F);
                if (aid != null) {
                    EmvApplication app = new EmvApplication(aid);
                    byte[] label = Tlv.findValue(tlv.getChildren(), 0x50);
                    app.label = label != null ? text(label) : null;
                    apps.add(app);
                }
            } else {
                // Any other object is searched through its children, which reaches entries nested
                // in templates; primitives have an empty child list, so the recursion stops there.
                // A 61 entry's own children are not searched for further entries.
                addEntries(apps, tlv.getChildren());
            }
        }
    }

    /**
     * Sends a command: 6Cxx resends it with Le = xx, 61xx fetches the rest with GET RESPONSE.
     */
    private byte[] transmit(byte[] command) throws CardException {
        byte[] response = exchange(command);
        // SW2 of a 6Cxx answer gives the right Le. The command is copied before its last byte, the
        // Le, is replaced, so the caller's array is left unchanged.
        if (response[response.length - 2] == 0x6C) {
            command = command.clone();
            command[command.length - 1] = response[response.length - 1];
            response = exchange(command);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each 61xx answer contributes its data without the status word, then GET RESPONSE asks
        // for xx bytes; the last answer's data and status word end the result. Example: 61 10
        // leads to 00 C0 00 00 10.
        while (response[response.length - 2] == 0x61) {
            data.write(response, 0, response.length - 2);
            response = exchange(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, response[response.length - 1]});
        }
        data.write(response, 0, response.length);
        return data.toByteArray();
    }

    private byte[] exchange(byte[] command) throws CardException {
        LogManager.log(LogLevel.DEBUG, "--> " + ByteUtil.toHex(command));
        byte[] response = terminal.transmit(command);
        LogManager.log(LogLevel.DEBUG, "<-- " + ByteUtil.toHex(response));
        // Rejected here so that every caller can read the last two bytes as the status word
        // without checking the length.
        if (response.length < 2) {
            throw new SmartCardException("Response without status word: " + ByteUtil.toHex(response));
        }
        return response;
    }

    /** The response's data as TLV objects, logged at ALL. */
    private static List<Tlv> parse(byte[] response) {
        // The status word is cut off before parsing. SmartCardException from malformed data needs
        // no throws clause and passes straight to the caller of the public step.
        List<Tlv> tlvs = Tlv.parse(Arrays.copyOf(response, response.length - 2));
        StringWriter sw = new StringWriter();
        // The printout is built on every call, whatever the log level.
        Tlv.print(new PrintWriter(sw), tlvs, 0);
        LogManager.log(LogLevel.ALL, sw.toString().trim());
        return tlvs;
    }

    private static byte[] select(byte[] name) {
        // Four header bytes, then Lc, the name and a final Le of 00; CLA and P2 stay 0 from the
        // new array, and P1 04 selects by name.
        byte[] command = new byte[name.length + 6];
        command[1] = (byte) 0xA4;
        command[2] = 0x04;
        command[4] = (byte) name.length;
        System.arraycopy(name, 0, command, 5, name.length);
        return command;
    }

    private static byte[] readRecord(int sfi, int record) {
        // P2 holds the SFI shifted left three with low bits 100, so the card reads record P1 of
        // that file; SFI 1 gives 0C. Le 00 lets a 6Cxx answer supply the length.
        return new byte[]{0x00, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 4), 0x00};
    }

    private static boolean isOk(byte[] response) {
        return response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00;
    }

    private static String statusWord(byte[] response) {
        return ByteUtil.toHex(response, response.length - 2, 2);
    }

    private static String digits(byte[] value) {
        return ByteUtil.toHex(value).replace(" ", "");
    }

    private static String text(byte[] value) {
        // ISO-8859-1 maps each byte to one character, so any value decodes; surrounding spaces are
        // trimmed.
        return new String(value, StandardCharsets.ISO_8859_1).trim();
    }
}
