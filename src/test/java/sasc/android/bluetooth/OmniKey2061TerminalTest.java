package sasc.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sasc.android.smartcardio.CardProtocolException;
import sasc.android.smartcardio.CcidTerminal;
import sasc.android.stubs.EmvCardStandIn;
import sasc.android.stubs.OmniKey2061StandIn;
import sasc.util.ByteUtil;

@RunWith(RobolectricTestRunner.class)
public class OmniKey2061TerminalTest {

    private OmniKey2061StandIn reader;
    private OmniKey2061Terminal terminal;

    static void await(Callable<Boolean> condition) throws Exception {
        // Five-second deadline, polling every 10 ms with a real sleep of the test thread rather
        // than by running the looper.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A RDR_to_PC_DataBlock with the given sequence number and data. */
    static byte[] dataBlock(int seq, int... data) {
        // Ten header bytes, then data. Byte 0 is the message type, byte 1 the data length and byte
        // 6 the sequence, and the rest stay zero. Only byte 1 of the length is set, so data must
        // stay under 256 bytes. dataBlock(1, 0x90, 0x00) builds 12 bytes with byte 1 = 2 and byte
        // 6 = 1 before framing.
        byte[] msg = new byte[10 + data.length];
        msg[0] = (byte) 0x80;
        msg[1] = (byte) data.length;
        msg[6] = (byte) seq;
        for (int i = 0; i < data.length; i++) {
            msg[10 + i] = (byte) data[i];
        }
        return OmniKey2061StandIn.frame(msg);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * The controller is a singleton that outlives each test: stop it, forget its devices and
     * switch off the adapter it holds, so no later app finds a reader there.
     */
    static BluetoothController resetController() {
        BluetoothController controller = BluetoothController.getInstance();
        controller.disable();
        controller.devices.clear();
        controller.unsupportedDevices.clear();
        controller.pendingDevices.clear();
        shadowOf(controller.adapter).setEnabled(false);
        return controller;
    }

    @Before
    public void connect() throws Exception {
        resetController().adapter = BluetoothAdapter.getDefaultAdapter();
        reader = OmniKey2061StandIn.pairAndEnable(RuntimeEnvironment.getApplication());
        terminal = new OmniKey2061Terminal(BluetoothController.getInstance(), reader.getDevice());
        terminal.connect();
        // connect returns before the link is up; the keep-alive thread appearing is taken as the
        // sign that the connection is complete.
        await(() -> terminal.keepAliveThread != null);
        assertEquals(ConnectionState.CONNECTED, terminal.getState());
    }

    @After
    public void disconnect() {
        // The terminal disconnects before the controller is reset, so its threads stop before the
        // adapter is switched off.
        terminal.disconnect();
        resetController();
    }

    @Test
    public void framesAreFoundHoweverTheBytesArrive() throws Exception {
        byte[] first = dataBlock(1, 0x90, 0x00);
        byte[] second = dataBlock(2, 0x6A, 0x82);
        // one frame over three reads: shorter than any frame, inside the header, the rest
        reader.sendRaw(Arrays.copyOfRange(first, 0, 2));
        reader.sendRaw(Arrays.copyOfRange(first, 2, 8));
        reader.sendRaw(Arrays.copyOfRange(first, 8, first.length));
        assertEquals("90 00", ByteUtil.bytesToHex(terminal.receive(1000, 0, 0).getData()));
        // two frames in one read
        reader.sendRaw(concat(first, second));
        // The sequence numbers show that both frames from one read are returned, in order.
        assertEquals(1, terminal.receive(1000, 0, 0).getSequence());
        assertEquals(2, terminal.receive(1000, 0, 0).getSequence());
        // garbage, then a frame with a bad checksum, then a good frame, all in one read
        byte[] bad = first.clone();
        bad[bad.length - 1] ^= 0x01;
        reader.sendRaw(concat(new byte[] {0x00, 0x12}, bad, second));
        // The two garbage bytes and the corrupt frame must be skipped, so the next frame returned
        // has sequence 2, not 1.
        assertEquals(2, terminal.receive(1000, 0, 0).getSequence());
    }

    @Test
    public void cardRemovalFailsTheWaitingExchangeAtOnce() throws Exception {
        final CcidTerminal slot = terminal.getCardTerminal();
        reader.insert(new EmvCardStandIn());
        await(() -> slot.isCardPresent());
        // The card is pulled 200 ms into a receive that could wait 5000 ms; the under-2000 ms
        // check below shows it was the removal, not the timeout, that ended the wait.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            reader.remove();
        }).start();
        long start = System.currentTimeMillis();
        try {
            terminal.receive(5000, 0, 0);
            fail("no exception");
        } catch (CardProtocolException e) {
            // The removal reaches the caller as the cause of a CardProtocolException.
            assertEquals("Card removed", e.getCause().getMessage());
        }
        assertTrue(System.currentTimeMillis() - start < 2000);
        // After the removal the slot reports no card and a change of card.
        assertFalse(slot.isCardPresent());
        assertTrue(slot.isCardChanged());
    }

    @Test
    public void keepAliveGivesUpAfterSevenMissedPings() throws Exception {
        // A muted reader leaves every ping unanswered.
        reader.setMute(true);
        KeepAliveThread keepAlive = terminal.keepAliveThread;
        // Interrupted without a stop request, the thread goes on pinging, and its kept interrupt
        // ends every 5 s sleep and 2 s pong wait at once: the misses come without a minute's wait.
        keepAlive.interrupt();
        keepAlive.join(5000);
        assertFalse(keepAlive.isAlive());
        // the reader's own thread may still be reading the last pings off the link
        await(() -> reader.getUnansweredPings() >= 7);
        // Exactly seven: await allowed seven or more, and this rules out an eighth ping.
        assertEquals(7, reader.getUnansweredPings());
        // Giving up also disconnects the terminal and clears its connected thread.
        assertEquals(ConnectionState.DISCONNECTED, terminal.getState());
        assertNull(terminal.connectedThread);
    }
}
