package sasc.emv;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import sasc.android.stubs.EmvCardStandIn;
import sasc.card.EmvCard;
import sasc.data.DataTableLoader;
import sasc.data.ReferenceDataLoader;
import sasc.smartcard.SmartCardException;
import sasc.terminal.CardException;
import sasc.terminal.CardConnection;
import sasc.util.ByteUtil;

public class EmvSessionTest {

    @BeforeClass
    public static void loadTables() {
        DataTableLoader.initialize();
        ReferenceDataLoader.initialize();
    }

    /** The card behind a terminal; commands whose hex matches refused get 6A82 (file not found). */
    static CardConnection terminal(final EmvCardStandIn card, final String refused, final List<String> sent) {
        return new CardConnection() {
            public byte[] getAtr() {
                return card.getAtr();
            }

            public byte[] transmit(byte[] command) throws CardException {
                String hex = ByteUtil.toHex(command);
                sent.add(hex);
                // refused is a regular expression over the whole spaced hex of the command; null
                // refuses nothing.
                if (refused != null && hex.matches(refused)) {
                    return new byte[]{0x6A, (byte) 0x82};
                }
                try {
                    return card.process(command);
                } catch (IOException e) {
                    throw new CardException("card gone", e);
                }
            }

            public void disconnect() {
            }
        };
    }

    static EmvCard readAll(EmvSession session) throws CardException {
        EmvCard card = session.initCard();
        for (EmvApplication app : card.getApplications()) {
            session.selectApplication(app);
            session.initiateProcessing();
            // A non-EMV application thus ends with no records, as readsContactlessCard checks.
            if (app.isEmvApplication()) {
                session.readRecords();
            }
        }
        return card;
    }

    static EmvConfig config() {
        EmvConfig config = new EmvConfig();
        config.initDefaults();
        config.applySettings();
        return config;
    }

    @Test
    public void tlvParsing() {
        // padding, a two-byte tag, a constructed template holding a long (81) length, an 82 length
        byte[] data = ByteUtil.fromHex("00 9F 38 03 9F 66 04  70 81 84 5F 20 81 80" + " 41".repeat(128)
                + " 50 82 00 02 56 49");
        // The leading 00 is padding; 9F38's value looks like TLV but the tag is primitive, so no
        // children; 70's length 81 84 is 132 = 4 header bytes of 5F20 (81 80) + 128; 50 uses 82 00
        // 02 for a 2-byte value.
        List<Tlv> tlvs = Tlv.parse(data);
        // Three at top level; findValue also searches inside templates, finding 5F20 under 70.
        assertEquals(3, tlvs.size());
        assertEquals(0x9F38, tlvs.get(0).getTag());
        assertTrue(tlvs.get(0).getChildren().isEmpty());
        assertEquals(0x70, tlvs.get(1).getTag());
        assertEquals(0x5F20, tlvs.get(1).getChildren().get(0).getTag());
        assertEquals(128, Tlv.findValue(tlvs, 0x5F20).length);
        assertEquals("VI", new String(Tlv.findValue(tlvs, 0x50)));
        try {
            // Length 08 with only two value bytes left throws instead of reading short.
            Tlv.parse(ByteUtil.fromHex("5A 08 41 11"));
            fail("length past the end");
        } catch (SmartCardException expected) {
        }
    }

    @Test
    public void pdolFilling() {
        EmvConfig config = config();
        // 9F1A (n) longer than asked: cut on the left; 5F2A (n) shorter: leading zeros; 9F66 (b)
        // shorter: trailing zeros; 5A (cn) absent: zeros; unknown 9F7A: zeros
        byte[] dol = ByteUtil.fromHex("9F 1A 01 5F 2A 03 9F 66 05 5A 02 9F 7A 01");
        // Output length 1+3+5+2+1 = 12 bytes, each field sized to what the DOL asks.
        assertEquals("76 00 09 78 36 00 00 00 00 00 00 00",
                ByteUtil.toHex(EmvSession.fillDol(dol, config)));
        // A null DOL gives an empty array, not null.
        assertEquals(0, EmvSession.fillDol(null, config).length);
    }

    @Test
    public void readsContactlessCard() throws Exception {
        List<String> sent = new ArrayList<String>();
        EmvCard card = readAll(EmvSession.create(config(), terminal(new EmvCardStandIn(), null, sent)));

        assertEquals(2, card.getApplications().size());
        EmvApplication emv = card.getApplications().get(0);
        assertEquals("A0 00 00 00 03 10 10", emv.getAid().toString());
        assertTrue(emv.isEmvApplication());
        assertEquals("STAND-IN DEBIT", emv.getLabel());
        assertEquals("Stand-in Debit", emv.getPreferredName());
        // format 2 answer fetched with GET RESPONSE; the PDOL data is 16 bytes
        assertTrue(sent.contains("00 C0 00 00 10"));
        // Lc 12 (18) = tag 83, its length 10, then 16 bytes of PDOL data.
        assertTrue(sent.get(sent.indexOf("00 C0 00 00 10") - 1).startsWith("80 A8 00 00 12 83 10 36 00 00 00"));
        assertEquals("19 80", ByteUtil.toHex(emv.getAip()));
        // both AFL entries read: SFI 1 record 1, SFI 2 record 1
        assertTrue(sent.contains("00 B2 01 0C 00") && sent.contains("00 B2 01 14 00"));
        // READ RECORD P2 is SFI << 3 | 4: 0C for SFI 1, 14 for SFI 2; the AFL bytes 08 and 10 hold
        // the same SFIs shifted by three.
        assertEquals(2, emv.getRecords().size());
        assertEquals("4000001234567899", emv.getPan().getAccountNumber());
        assertEquals("CARDHOLDER/STAND-IN", emv.getCardholderName());
        EmvApplication other = card.getApplications().get(1);
        assertFalse(other.isEmvApplication());
        assertEquals(0, other.getRecords().size());

        StringWriter dump = new StringWriter();
        card.dump(new PrintWriter(dump));
        String text = dump.toString();
        assertTrue(text, text.contains("AID: A0 00 00 00 03 10 10 (Visa Credit or Debit)"));
        assertTrue(text, text.contains("AFL: 08 01 01 00 10 01 01 00"));
        assertTrue(text, text.contains("5F20 Cardholder Name: 43 41 52 44"));
        assertTrue(text, text.contains("5A Application Primary Account Number (PAN): 40 00 00 12 34 56 78 99"));

        // torn away while reading records: the session throws
        EmvCardStandIn torn = new EmvCardStandIn();
        torn.setTearAtReadRecord(true);
        try {
            readAll(EmvSession.create(config(), terminal(torn, null, sent)));
            fail("torn read");
        } catch (CardException expected) {
        }
    }

    @Test
    public void directoryFallbacks() throws Exception {
        // no PPSE: the PSE's SFI records list the applications; a non-EMV one alone is no error
        List<String> sent = new ArrayList<String>();
        // The pattern matches SELECT commands carrying the PPSE name, which then get 6A82.
        EmvCard card = readAll(EmvSession.create(config(),
                terminal(EmvCardStandIn.withoutEmvApplication(), ".*32 50 41 59.*", sent)));
        // Record 1 of the PSE's SFI 1 (P2 0C) lists the applications.
        assertTrue(sent.contains("00 B2 01 0C 00"));
        assertEquals(1, card.getApplications().size());
        assertFalse(card.getApplications().get(0).isEmvApplication());

        // no directory at all: the configured AIDs are selected
        sent.clear();
        // 3[12] refuses both directory names, PSE and PPSE, leaving selection by the configured
        // AIDs.
        card = readAll(EmvSession.create(config(), terminal(new EmvCardStandIn(), ".*3[12] 50 41 59.*", sent)));
        assertEquals(1, card.getApplications().size());
        // One application found, with the same PAN as a directory read.
        assertEquals("4000001234567899", card.getApplications().get(0).getPan().getAccountNumber());
    }

    @Test
    public void formatOneAnswerAndTrack2Pan() throws Exception {
        // a card that answers GPO in format 1, wants the exact Le (6Cxx) and has no 5A
        final List<String> sent = new ArrayList<String>();
        CardConnection scripted = new CardConnection() {
            public byte[] getAtr() {
                return ByteUtil.fromHex("3B 00");
            }

            public byte[] transmit(byte[] c) {
                String hex = ByteUtil.toHex(c);
                sent.add(hex);
                // Only SELECT of A0 00 00 00 04 10 10 succeeds, its FCI holding just the name
                // (84); GPO gets format 1 template 80 of 6 bytes, AIP 18 00 then AFL 08 01 01 00;
                // READ RECORD with Le 00 gets 6C 0B, so the session must resend with Le 0B; all
                // else gets 6A82.
                String r = hex.startsWith("00 A4 04 00 07 A0 00 00 00 04 10 10") ? "6F 09 84 07 A0 00 00 00 04 10 10 90 00"
                        : hex.startsWith("80 A8") ? "80 06 18 00 08 01 01 00 90 00"
                        : hex.equals("00 B2 01 0C 00") ? "6C 0B"
                        : hex.equals("00 B2 01 0C 0B") ? "70 09 57 07 54 13 33 D2 91 22 0F 90 00" : "6A 82";
                return ByteUtil.fromHex(r);
            }

            public void disconnect() {
            }
        };
        EmvCard card = readAll(EmvSession.create(config(), scripted));
        EmvApplication app = card.getApplications().get(0);
        assertEquals("18 00", ByteUtil.toHex(app.getAip()));
        assertEquals("08 01 01 00", ByteUtil.toHex(app.getAfl()));
        // No PDOL in the FCI, so GPO carries an empty 83 00 template (Lc 02) and Le 00.
        assertTrue(sent.contains("80 A8 00 00 02 83 00 00"));
        // Taken from track 2 equivalent data (57): the digits 54 13 33 up to the D separator.
        assertEquals("541333", app.getPan().getAccountNumber());
    }
}
