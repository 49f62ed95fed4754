/*
 * Drives T1Protocol.transmit against a ScriptedLink that queues the card's answers, then checks
 * the blocks the reader was given (by index in send order), the timeouts used and the T1State left
 * behind. One T1State serves a whole test, so send-sequence numbers and the field size carry over
 * between exchanges. Blocks follow ISO 7816-3 T=1: NAD, PCB, LEN, data, LRC.
 */
package sasc.android.smartcardio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static sasc.android.smartcardio.ScriptedLink.bytes;
import static sasc.android.smartcardio.ScriptedLink.hex;
import static sasc.android.smartcardio.ScriptedLink.withLrc;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * T=1 blocks through a TPDU level reader (one XfrBlock per block), the card played by a script.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class T1ExchangeTest {

    private final ScriptedLink link = new ScriptedLink();
    private final CcidTerminal terminal = link.terminal(0x10000);
    private final T1State state = new T1State(terminal);

    private String transmit(String apdu) throws CardProtocolException {
        // Each call builds a fresh T1Protocol, so sequence numbers survive only through state.
        return hex(new T1Protocol().transmit(state, bytes(apdu), 258, terminal.getHandle()));
    }

    @Test
    public void chainingBothWays() throws Exception {
        // sending in chunks of IFSC 4: the card acknowledges the first with R(1), answers the last
        state.ifs = 4;
        // At IFSC 4 the 6-byte APDU goes as an I-block of 4 with the more bit (PCB 20) and one of
        // 2 with N(S)=1 (PCB 40); the card's first reply is R(1) (PCB 90).
        link.block("00 90 00").block("00 00 02 90 00");
        assertEquals("90 00", transmit("00 A4 04 00 01 3F"));
        assertEquals(withLrc("00 20 04 00 A4 04 00"), link.sentData(0));
        assertEquals(withLrc("00 40 02 01 3F"), link.sentData(1));

        // receiving in chunks, sequence numbers carried on: our R(0) asks for the card's next one
        state.ifs = 32;
        // Our next I-block is back to N(S)=0; the card's 60 is I(1) with the more bit, so R(0)
        // (PCB 80) asks for its following I(0), which ends the chain.
        link.block("00 60 02 01 02").block("00 00 02 90 00");
        assertEquals("01 02 90 00", transmit("00 C0 00 00 04"));
        assertEquals(withLrc("00 00 05 00 C0 00 00 04"), link.sentData(2));
        assertEquals(withLrc("00 80 00"), link.sentData(3));
    }

    @Test
    public void badChecksumAsksForRetransmit() throws Exception {
        // data() queues bytes as given: the final 00 is not the block's LRC, so R with the error
        // bit (81) goes out and the good retry ends it after two sends.
        link.data("00 00 02 90 00 00").block("00 00 02 90 00");
        assertEquals("90 00", transmit("00 B0 00 00 02"));
        assertEquals(withLrc("00 81 00"), link.sentData(1));
        assertEquals(2, link.sent.size());
    }

    @Test
    public void readerParityErrorAsksAgain() throws Exception {
        // a failed reply with bError 0xFD (XFR_PARITY_ERROR) is retried, not the end of the exchange
        link.reply(0x80, 0x40, 0xFD, "").block("00 00 02 90 00");
        assertEquals("90 00", transmit("00 B0 00 00 02"));
        // The CCID failure status gets the same repeat request as a bad checksum.
        assertEquals(withLrc("00 81 00"), link.sentData(1));
    }

    @Test
    public void wtxAndIfsRequestsAreAnswered() throws Exception {
        // C3 asks for waiting time multiplier 2 and C1 for IFS 8; each is echoed as its response
        // (E3, E1) before the real answer. Normal timeout is 3000, so the WTX answer waits 3000 ×
        // 2 = 6000.
        link.block("00 C3 01 02").block("00 C1 01 08").block("00 00 02 90 00");
        assertEquals("90 00", transmit("00 B0 00 00 02"));
        // the WTX response goes out with bBWI 2 and waits twice as long, once
        assertEquals("6F 02 00 00 " + withLrc("00 E3 01 02"), link.sent(1));
        assertEquals(Integer.valueOf(6000), link.timeouts.get(1));
        assertEquals(withLrc("00 E1 01 08"), link.sentData(2));
        assertEquals(Integer.valueOf(3000), link.timeouts.get(2));
        assertEquals(8, state.ifs);
    }

    @Test
    public void ifsConfirmedOnTheLastAttemptIsKept() throws Exception {
        // two answers naming another size, then the confirmation on the third and last attempt
        link.block("00 E1 01 20").block("00 E1 01 20").block("00 E1 01 FE");
        // The two answers naming 20 don't confirm FE and are asked again; the FE on the third
        // attempt counts.
        assertEquals(5, T1Protocol.negotiateIfsd(state, (byte) 0xFE, terminal.getHandle()));
        assertEquals(3, link.sent.size());
    }

    @Test
    public void failedResynchsLeaveTheChannelDead() throws Exception {
        for (int i = 0; i < 6; i++) {
            // Six replies, all with a wrong LRC: index 2 is still an R(81), index 5 the resynch
            // request (C0).
            link.data("00 00 02 90 00 00");
        }
        try {
            transmit("00 B0 00 00 02");
            fail();
        } catch (CardProtocolException expected) {
        }
        assertEquals(withLrc("00 81 00"), link.sentData(2));
        assertEquals(withLrc("00 C0 00"), link.sentData(5));
        assertEquals(TransferState.DEAD, state.state);
        try {
            // A DEAD channel throws at once without sending, so the count stays at six.
            transmit("00 B0 00 00 02");
            fail();
        } catch (CardProtocolException expected) {
        }
        assertEquals(6, link.sent.size());
    }
}
