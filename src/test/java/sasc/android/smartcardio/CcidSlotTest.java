/*
 * Exercises one CCID slot against a ScriptedLink: each test queues the reader's replies, drives
 * the slot or terminal, and compares the bytes sent with expected messages. It covers bulk message
 * framing and error decoding, slot status and presence flags, waiting for a card, and PPS and
 * SetParameters choices made from ATRs. It also covers T=0 procedure bytes and logical channels on
 * a connected card. Replies are consumed strictly in order, so the number and order of calls in
 * each test must match its script.
 */
package sasc.android.smartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sasc.android.smartcardio.ScriptedLink.bytes;
import static sasc.android.smartcardio.ScriptedLink.hex;
import static sasc.android.smartcardio.ScriptedLink.withLrc;

import android.app.Application;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The CCID conversation of one slot against a scripted reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CcidSlotTest {

    /**
     * JUnit makes a new instance per test, so every test starts with an empty script and record.
     */
    private final ScriptedLink link = new ScriptedLink();

    @Test
    public void messageFramingAndReaderErrors() throws Exception {
        CcidSlot channel = link.terminal(0x20000).getHandle();
        channel.sendData(bytes("01 02 03"), 0x0104, 5);
        // dwLength little-endian, slot 0, sequence 1, bBWI, wLevelParameter little-endian, data
        assertEquals("6F 03 00 00 00 00 01 05 04 01 01 02 03", hex(link.sent.get(0)));

        // receiveData hands a failure on as 0x200 | bError; other commands throw it decoded
        link.reply(0x80, 0x41, 0xBB, "").reply(0x80, 0x40, 0xFE, "");
        // The first reply's error 0xBB becomes 0x200 | 0xBB = 0x2BB.
        assertEquals(0x2BB, channel.receiveData(10, 1).code);
        try {
            channel.powerOn();
            fail();
        } catch (CardProtocolException e) {
            assertEquals("IccPowerOn failed: Card absent or mute (CCID timed out while talking to the ICC)", e.getMessage());
        }
        assertEquals("Error on byte 5", CcidBulkResponse.describeError(5));
        try {
            // The header declares 5 data bytes but only 2 follow it, so the constructor refuses
            // the buffer.
            new CcidBulkResponse(bytes("80 05 00 00 00 00 01 00 00 00 90 00"), 0, 12);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void slotStatusSetsPresenceFlags() throws Exception {
        CcidTerminal terminal = link.terminal(0x20000);
        // Three status replies: present and inactive; a failure whose low status bits say no card;
        // and a failure with a card present, which alone throws.
        link.reply(0x81, 0x01, 0, "").reply(0x81, 0x42, 0xFE, "").reply(0x81, 0x40, 0xFB, "");
        assertEquals(IccStatus.ICC_PRESENT_AND_INACTIVE, terminal.getHandle().getSlotStatus());
        assertTrue(terminal.isCardPresent() && terminal.isCardChanged());
        // Cleared so the removal below must set it again.
        terminal.setCardChanged(false);
        // an empty slot reported as a failure is no error
        assertEquals(IccStatus.NO_ICC_PRESENT, terminal.getHandle().getSlotStatus());
        assertFalse(terminal.isCardPresent());
        assertTrue(terminal.isCardChanged());
        try {
            terminal.getHandle().getSlotStatus();
            fail();
        } catch (CardProtocolException expected) {
        }
    }

    @Test
    public void cardWaitEndsWithTheCardOrTheTimeout() throws Exception {
        CcidTerminal terminal = link.terminal(0x20000);
        // no card within 200 ms: the wait says so
        assertFalse(terminal.waitForCardPresent(200));

        // a card seen by the slot status 100 ms into a 5 s wait ends the wait then
        link.reply(0x81, 0x01, 0, "");
        // The status read on this thread consumes the scripted reply and marks the card present,
        // which must wake the waiting call.
        new Thread(() -> {
            try {
                Thread.sleep(100);
                terminal.getHandle().getSlotStatus();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        long start = System.currentTimeMillis();
        assertTrue(terminal.waitForCardPresent(5000));
        // Ending well under the 5 s timeout shows the wait woke on the card.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void ppsAcceptedOrRefused() throws Exception {
        // TPDU level, automatic IFSD, no automatic PPS; the ATR offers TA1 = 96
        CcidSlot channel = link.terminal(0x10400).getHandle();
        // The card echoes the PPS request, so it is accepted; PCK 79 is FF XOR 10 XOR 96, and
        // SetParameters then carries TA1's 96 as its F/D byte.
        link.data("FF 10 96 79").reply(0x82, 0, 0, "");
        channel.setParameters(ProtocolType.ANY, bytes("3B 10 96"));
        assertEquals("6F 00 00 00 FF 10 96 79", link.sent(0));
        assertEquals("61 00 00 00 96 00 00 0A 00", link.sent(1));
        assertEquals(ProtocolType.T_0, channel.protocol);

        // This echo changes PPS1 to 11 with PCK FE, which counts as refusal.
        link.data("FF 10 11 FE");
        try {
            channel.setParameters(ProtocolType.ANY, bytes("3B 10 96"));
            fail();
        } catch (CardProtocolException expected) {
        }
        // Only the second PPS request was added: a refused PPS sends no SetParameters.
        assertEquals(3, link.sent.size());
    }

    @Test
    public void parametersChosenFromAtr() throws Exception {
        // TPDU level, nothing automatic
        CcidSlot channel = link.terminal(0x10000).getHandle();
        // T=0 only, default F/D: no PPS; T=1 is not offered
        link.reply(0x82, 0, 0, "");
        channel.setParameters(ProtocolType.ANY, bytes("3B 02 14 50"));
        // With no interface bytes in the ATR, the default F/D 11 is used.
        assertEquals("61 00 00 00 11 00 00 0A 00", link.sent(0));
        try {
            channel.setParameters(ProtocolType.T_1, bytes("3B 02 14 50"));
            fail();
        } catch (CardProtocolException expected) {
        }

        // T=1 with IFSC FE and BWI/CWI 45 from TA3/TB3, then our IFSD 254 announced
        link.reply(0x82, 0, 0, "").block("00 E1 01 FE");
        channel.setParameters(ProtocolType.ANY, bytes("3B E9 00 00 81 31 FE 45 4A 43 4F 50 34 31 56 32 32 5A"));
        // The T=1 protocol data reads F/D 11, checksum byte 10, guard time 00, BWI/CWI 45, clock
        // stop 00, IFSC FE and NAD 00.
        assertEquals("61 01 00 00 11 10 00 45 00 FE 00", link.sent(1));
        // The IFS request S-block C1 announces IFSD FE, 254; the scripted E1 block is the card's
        // answer.
        assertEquals(withLrc("00 C1 01 FE"), link.sentData(2));
        assertEquals(ProtocolType.T_1, channel.protocol);

        // TA2 = 00: specific mode T=0 with TA1's F/D and no PPS; the T=1 also listed is refused
        link.reply(0x82, 0, 0, "");
        channel.setParameters(ProtocolType.ANY, bytes("3B 90 96 90 00 01 00"));
        // In specific mode TA1's 96 is taken as the F/D byte without a PPS.
        assertEquals("61 00 00 00 96 00 00 0A 00", link.sent(3));
        try {
            channel.setParameters(ProtocolType.T_1, bytes("3B 90 96 90 00 01 00"));
            fail();
        } catch (CardProtocolException expected) {
        }
        // TA2 bit 5: implicit F/D
        link.reply(0x82, 0, 0, "");
        channel.setParameters(ProtocolType.T_0, bytes("3B 90 96 10 10"));
        // With TA2 0x10 the F/D falls back to the default 11 even though TA1 offers 96.
        assertEquals("61 00 00 00 11 00 00 0A 00", link.sent(4));
    }

    @Test
    public void t0ProcedureStatusWords() throws Exception {
        CcidSlot channel = link.terminal(0x10080).getHandle();
        // Set directly, so the T=0 exchange runs without a SetParameters reply in the script.
        channel.protocol = ProtocolType.T_0;
        // case 4: Le is not sent, 61xx fetches the answer with GET RESPONSE
        link.data("61 03").data("01 02 03 90 00");
        assertEquals("01 02 03 90 00", hex(channel.transmitApdu(bytes("80 A8 00 00 02 83 00 00"), 271)));
        // The trailing Le 00 is dropped, and the 61 03 reply makes GET RESPONSE ask for exactly 03
        // bytes.
        assertEquals("80 A8 00 00 02 83 00", link.sentData(0));
        assertEquals("00 C0 00 00 03", link.sentData(1));
        // case 2 with a wrong Le: 6Cxx resends it with P3 = xx
        link.data("6C 04").data("0A 0B 0C 0D 90 00");
        assertEquals("0A 0B 0C 0D 90 00", hex(channel.transmitApdu(bytes("00 B2 01 0C 00"), 271)));
        // The first try went out with P3 00; the resend carries the 04 from 6C 04.
        assertEquals("00 B2 01 0C 04", link.sentData(3));
    }

    @Test
    public void logicalChannelOfCardOnApduLevelReader() throws Exception {
        CcidTerminal terminal = link.terminal(0x204C2);
        link.data("3B 02 14 50").reply(0x82, 0, 0, "");
        // Connecting takes two replies: the power-on data block, which carries the ATR, and the
        // SetParameters answer; that ATR gives T=0.
        Card card = terminal.connect("*");
        assertEquals("T=0", card.getProtocol());

        // MANAGE CHANNEL open answers channel 01; the read that follows needs its own reply.
        link.data("01 90 00").data("AA BB 90 00");
        CardChannel channel = card.openLogicalChannel();
        assertArrayEquals(bytes("AA BB"), channel.transmit(new CommandAPDU(0x00, 0xB0, 0, 0, 2)).getData());
        // the channel number goes into CLA
        assertEquals("01 B0 00 00 02", link.sentData(3));
        try {
            // MANAGE CHANNEL sent through a channel's transmit is refused, since javax.smartcardio
            // reserves it for opening and closing channels.
            channel.transmit(new CommandAPDU(0x00, 0x70, 0x80, 0x01));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        link.data("90 00");
        channel.close();
        assertEquals("00 70 80 01", link.sentData(4));
        try {
            // A closed channel and the basic channel reject this use with IllegalStateException,
            // as javax.smartcardio requires.
            channel.getChannelNumber();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            card.getBasicChannel().close();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
