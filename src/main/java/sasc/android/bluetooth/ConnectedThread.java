/*
 * Runs the receive side of a Bluetooth link to a card reader and offers blocking send-and-wait
 * calls over it. run reads socket bytes into a buffer and splits them into frames by their first
 * byte. It checks each checksum, then queues a Response for a CCID reply, queues a pong string,
 * updates the reader's card terminal on a slot change, or only logs the frame. sendCommand,
 * receiveResponse and ping run on caller threads and meet run only through the two queues and the
 * stopped flag. They share this object's monitor, so only one command or ping exchange uses the
 * link at a time.
 */
package sasc.android.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcardio.CardProtocolException;
import sasc.android.smartcardio.CcidBulkResponse;
import sasc.android.smartcardio.CcidMessage;
import sasc.android.util.AndroidUtils;
import sasc.util.ByteUtil;

/**
 * Reads data from the input stream of the reader's Bluetooth socket and
 * dispatches CCID responses, pongs and slot change notifications.
 */
final class ConnectedThread extends Thread {

    /**
     * Owning reader; run reaches its card terminal and controller through it when a slot-change
     * frame arrives.
     */
    final OmniKey2061Terminal reader;
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Set by disconnect, on end of stream or on a read error, and checked by run's loops and by
     * ping; nothing clears it, so a stopped thread stays stopped.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * True only if the constructor obtained both socket streams; run returns at once otherwise.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * run adds one string per valid pong frame and ping drains it.
     */
    private final BlockingQueue<String> pongQueue = new LinkedBlockingQueue<String>();
    /**
     * run adds parsed CCID replies, parse errors and card-removed errors; sendCommand discards
     * leftovers and receiveResponse takes them one at a time.
     */
    private final BlockingQueue<Response> responseQueue = new LinkedBlockingQueue<Response>();

    public ConnectedThread(OmniKey2061Terminal reader, BluetoothSocket socket) {
        this.reader = reader;
        this.socket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
            // If either getter throws, connected stays false, either or both stream fields end up
            // null, and run exits immediately.
            connected.set(true);
        } catch (IOException e) {
            DebugLog.log(e.toString());
        }

        inputStream = tmpIn;
        outputStream = tmpOut;
    }

    /**
     * Waits up to timeout milliseconds for the next queued reply and returns null on timeout or on
     * interrupt, restoring the interrupt flag. If run queued an error in place of a frame, it
     * throws CardProtocolException instead. That error is either the card-removed error from a
     * slot change or the exception from a frame CcidBulkResponse rejected. Holding the monitor
     * makes it wait behind any sendCommand or ping in progress.
     */
    public final CcidBulkResponse receiveResponse(int timeout) throws CardProtocolException {
        synchronized (this) {
            CcidBulkResponse response = null;
            try {
                Response r = responseQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (r != null) {
                    if (r.error != null) {
                        throw new CardProtocolException(r.error);
                    } else {
                        response = r.frame;
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }

            if (response != null) {
                // A failed reply with error code 0 is only logged; it is still returned to the
                // caller.
                if (response.isFailed() && response.getErrorCode() == 0) {
                    DebugLog.log("ERROR Command not supported");
                }
                DebugLog.log("<-- " + ByteUtil.bytesToHex(response.getBytes()));
            }
            return response;
        }
    }

    /**
     * Wire frame is the 0xA5 prefix, the CCID message, then one checksum byte filled in by
     * setChecksum. For example, a 10-byte message becomes a 12-byte frame. Write failures are only
     * logged, so the caller notices them as a receiveResponse timeout.
     */
    public final void sendCommand(CcidMessage message) {
        try {
            byte[] buffer = message.getBytes(); //ccid message
            byte[] data = new byte[1 + buffer.length + 1]; //ccid + control chars
            data[0] = (byte) 0xA5; //Prefix
            System.arraycopy(buffer, 0, data, 1, buffer.length);
            OmniKey2061Terminal.setChecksum(data);

            // Holding the monitor keeps the drain and the write together, so a concurrent ping or
            // receiveResponse cannot slip in between them.
            synchronized (this) {
                DebugLog.log(message.getTypeName());
                DebugLog.log("--> " + ByteUtil.bytesToHex(buffer));
                // Stale entries are discarded, such as a late answer to an earlier timed-out
                // command or a queued card-removed error. The next receiveResponse then sees only
                // replies that arrive after this write.
                Response old = responseQueue.poll();
                while (old != null) {
                    DebugLog.log("Old response in queue: msg: " + old.frame + " " + old.error);
                    old = responseQueue.poll();
                }
                outputStream.write(data);
            }
        } catch (IOException e) {
            DebugLog.log("write failed: " + e.toString());
        }
    }

    /**
     * Sends one ping frame and waits up to 2000 ms for run to queue a pong. It returns false
     * without writing once stopped, on a write failure, or when no pong arrives; an interrupt
     * during the wait also gives false, with the flag restored. The wait happens under the
     * monitor, so sendCommand and receiveResponse callers can block for up to those 2000 ms.
     */
    public final boolean ping() {
        try {
            synchronized (this) {
                // Earlier pongs, for example one arriving after a previous ping timed out, are
                // dropped so they cannot make this ping count as answered.
                String oldpong = pongQueue.poll();
                while (oldpong != null) {
                    DebugLog.log("Old PONG in queue: " + oldpong);
                    oldpong = pongQueue.poll();
                }
                //Check for disconnected state
                if (stopped.get()) {
                    return false;
                }
                outputStream.write(ByteUtil.hexToBytes("A9 73 73")); //ping
                String pong = null;
                try {
                    pong = pongQueue.poll(2000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return (pong != null);
            }
        } catch (IOException e) {
            DebugLog.log("write failed: " + e.toString());
        }
        return false;
    }

    public final void disconnect() {
        // stopped is set before closing, so run treats the IOException from its blocked read as a
        // requested stop and does not log it as a read failure; errors from close itself are
        // ignored.
        stopped.set(true);
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Loops until stopped. Each outer pass starts with an empty buffer. The middle loop reads and
     * parses until every buffered byte is consumed, and then the unrecognised bytes gathered along
     * the way are logged as one hex dump.
     */
    @Override
    public final void run() {
        if (!connected.get()) {
            DebugLog.log("no streams. stopping ConnectedThread.");
            return;
        }

        byte[] readBuffer = new byte[65536];
        ByteArrayOutputStream unknown = new ByteArrayOutputStream();
        // Keep listening to the InputStream while connected
        while (!stopped.get()) {
            // offset counts the bytes held in readBuffer, and datain indexes the first unparsed
            // one, so bytes 0 to datain-1 are already handled and every frame starts at datain.
            int offset = 0;
            try {
                int datain = 0;
                // Set once every buffered byte has been consumed
                boolean allConsumed = false;
                // Keeps reading until every buffered byte is parsed. A partial frame is moved to
                // the front of the buffer and parsed again once more bytes arrive.
                while (!stopped.get() && !allConsumed) {
                    boolean invalid = false;
                    if (datain > 0) {
                        // Example: with offset 20 and datain 17, the three unparsed bytes move to
                        // positions 0 to 2, offset becomes 3 and datain 0.
                        System.arraycopy(readBuffer, datain, readBuffer, 0, offset - datain);
                        offset -= datain;
                        datain = 0;
                    }
                    // bluetooth read
                    int read = inputStream.read(readBuffer, offset, readBuffer.length - offset); //todo blocking read!
                    if (read < 0) {
                        // End of stream: the peer has closed the connection, so the thread ends.
                        stopped.set(true);
                        break;
                    }
                    offset += read;

                    // The shortest frame is 3 bytes, so with fewer buffered bytes nothing is
                    // parsed and the middle loop reads again.
                    if (offset - datain >= 3) {
                        boolean hasmoredata = true;
                        while (!stopped.get() && hasmoredata) {
                            hasmoredata = false;
                            // The first byte selects the frame type and, for most types, the
                            // second byte the message. A case parses only when its whole frame is
                            // buffered; otherwise hasmoredata stays false and more bytes are read.
                            switch (readBuffer[datain]) {
                                case (byte) 0xA3:
                                    switch (readBuffer[datain + 1]) {
                                        case 0x50: // NotifySlotChange
                                            // The slot-change frame is 4 bytes: prefix, message
                                            // byte, status byte and a checksum byte;
                                            // verifyChecksum is given the two middle bytes.
                                            if (offset - datain >= 4) {
                                                if (OmniKey2061Terminal.verifyChecksum(readBuffer, datain + 1, 2)) {
                                                    byte[] notify = new byte[2];
                                                    System.arraycopy(readBuffer, datain + 1, notify, 0, notify.length);
                                                    boolean cardPresent = ByteUtil.isBitSet(notify[1], 1);
                                                    boolean changed = ByteUtil.isBitSet(notify[1], 2); //TODO what is this bit for?
                                                    reader.cardTerminal.setCardChanged(changed);
                                                    reader.cardTerminal.setCardPresent(cardPresent);
                                                    if (cardPresent) {
                                                        reader.cardTerminal.onCardPresent();
                                                    }
                                                    if (changed) {
                                                        if (!cardPresent) {
                                                            // Queueing a card-removed error lets a caller
                                                            // waiting in receiveResponse get a
                                                            // CardProtocolException at once instead of waiting
                                                            // out its timeout.
                                                            Response r = new Response(this);
                                                            r.error = new IllegalStateException("Card removed");
                                                            responseQueue.add(r);
                                                        }
                                                        reader.controller.notifyStateChanged();
                                                    }
                                                    DebugLog.log("NotifySlotChange: " + (cardPresent ? "Card present" : "Card NOT present"));
                                                    datain += 4;
                                                } else {
                                                    DebugLog.log("chsum not valid");
                                                    invalid = true;
                                                }
                                                // After a bad checksum datain is unchanged, so this
                                                // sets hasmoredata and the invalid handling below
                                                // drops the prefix byte and resumes the scan at the
                                                // next byte.
                                                if (datain == offset) {
                                                    allConsumed = true;
                                                } else {
                                                    hasmoredata = true;
                                                }
                                            }
                                            break;
                                        case 0x51: // HardwareError
                                            // The hardware-error frame is 6 bytes: prefix, four
                                            // checked bytes and a checksum byte; it is only
                                            // logged.
                                            if (offset - datain >= 6) {
                                                if (OmniKey2061Terminal.verifyChecksum(readBuffer, datain + 1, 4)) {
                                                    //TODO add listeners e.g notify activity of the error
                                                    DebugLog.log("HardwareError");
                                                    datain += 6;
                                                } else {
                                                    DebugLog.log("chsum not valid");
                                                    invalid = true;
                                                }
                                                if (datain == offset) {
                                                    DebugLog.log("HardwareError no more data");
                                                    allConsumed = true;
                                                } else {
                                                    DebugLog.log("HardwareError has more data");
                                                    hasmoredata = true;
                                                }
                                            }
                                            break;
                                        default:
                                            invalid = true;
                                            break;
                                    }
                                    break;
                                case (byte) 0xA5: // CCID response
                                    switch (readBuffer[datain + 1]) {
                                        // Only the five message-type bytes -128 to -124 are
                                        // accepted; any other second byte marks the prefix
                                        // invalid.
                                        case -128:
                                        case -127:
                                        case -126:
                                        case -125:
                                        case -124:
                                            // Six bytes cover the prefix, the message type and the
                                            // four bytes from which readInt takes the data length
                                            // at datain + 2.
                                            if (offset - datain >= 6) {
                                                int len = AndroidUtils.readInt(readBuffer, datain + 2);
                                                // With the length capped at 65524, a frame that can
                                                // never fit in readBuffer is rejected instead of
                                                // waited for, and len + 10 + 1 below cannot
                                                // overflow.
                                                if (len < 0 || len > readBuffer.length - (1 + 10 + 1)) { //Prefix + Header + Data + Checksum must fit the buffer
                                                    DebugLog.log("invalid length " + len);
                                                    invalid = true;
                                                } else if (offset - datain - 1 >= len + 10 + 1) { //Header + Data + Checksum
                                                    if (OmniKey2061Terminal.verifyChecksum(readBuffer, datain + 1, len + 10)) {
                                                        Response r = new Response(this);
                                                        try {
                                                            // The frame handed on leaves out the prefix and
                                                            // checksum: len + 10 bytes starting at the message
                                                            // type. If the constructor rejects it, the frame is
                                                            // still consumed and the exception is queued as the
                                                            // error.
                                                            r.frame = new CcidBulkResponse(readBuffer, datain + 1, len + 10);
                                                        } catch (IllegalArgumentException e) {
                                                            DebugLog.log("" + AndroidUtils.stackTraceToString(e));
                                                            r.error = e;
                                                        }
                                                        responseQueue.add(r);
                                                        datain += 1 + 10 + len + 1; //Prefix + Header + Data + Checksum
                                                    } else {
                                                        DebugLog.log("chsum not valid");
                                                        invalid = true;
                                                    }
                                                    if (datain == offset) {
                                                        allConsumed = true;
                                                    } else {
                                                        hasmoredata = true;
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            invalid = true;
                                            break;
                                    }
                                    break;
                                case (byte) 0xA9: // 'pong'
                                    switch (readBuffer[datain + 1]) {
                                        case 0x74: // 't'
                                            // The pong frame is 3 bytes: prefix, the 't' byte and
                                            // a checksum over that byte. The receive time added to
                                            // the queued string only shows up in ping's stale-pong
                                            // log line.
                                            if (offset - datain >= 3) {
                                                if (OmniKey2061Terminal.verifyChecksum(readBuffer, datain + 1, 1)) {
                                                    //TODO verify the actual pong content. Where is the data?
                                                    byte[] pong = new byte[2];
                                                    System.arraycopy(readBuffer, datain + 1, pong, 0, pong.length);
                                                    pongQueue.add(ByteUtil.bytesToString(pong) + " " + System.currentTimeMillis());
                                                    datain += 3;
                                                } else {
                                                    DebugLog.log("pong chsum not valid " + ByteUtil.rangeToString(readBuffer, datain, offset - datain));
                                                    invalid = true;
                                                }
                                                if (datain == offset) {
                                                    allConsumed = true;
                                                } else {
                                                    hasmoredata = true;
                                                }
                                            }
                                            break;
                                        default:
                                            invalid = true;
                                            break;
                                    }
                                    break;
                                case 0x55:
                                    // Frames starting with 0x55 are 3 bytes with a checksum over
                                    // the middle byte and are only logged.
                                    if (offset - datain >= 3) {
                                        if (OmniKey2061Terminal.verifyChecksum(readBuffer, datain + 1, 1)) {
                                            byte[] error = new byte[3];
                                            System.arraycopy(readBuffer, datain, error, 0, error.length);
                                            DebugLog.log("<-- [ERROR?] " + ByteUtil.arrayToString(error));
                                            datain += 3;
                                        } else {
                                            DebugLog.log("chsum not valid");
                                            invalid = true;
                                        }
                                        if (datain == offset) {
                                            DebugLog.log("ccidResponse no more data");
                                            allConsumed = true;
                                        } else {
                                            DebugLog.log("ccidResponse has more data");
                                            hasmoredata = true;
                                        }
                                    }
                                    break;
                                default:
                                    invalid = true;
                                    break;
                            }

                            // Example: with offset 10 and a bad byte at datain 4, that byte goes
                            // to unknown and bytes 5 to 9 move to 0 to 4. offset then becomes 5
                            // and datain 0, and parsing goes on because 5 is at least 3.
                            if (invalid) {
                                // Drop the unrecognized byte and move the remaining data to the front
                                unknown.write(readBuffer, datain, 1);
                                System.arraycopy(readBuffer, datain + 1, readBuffer, 0, offset - datain - 1);
                                offset -= datain + 1;
                                datain = 0;
                                invalid = false;
                                hasmoredata = offset >= 3;
                            }

                        } //End while more data

                    }
                }

                // Bytes dropped anywhere in the middle loop gather in unknown, so a run of noise
                // is logged as one line rather than byte by byte.
                if (unknown.size() > 0) {
                    DebugLog.log("<-- [unknown] " + ByteUtil.bytesToHex(unknown.toByteArray()));
                    unknown = new ByteArrayOutputStream();
                }
            } catch (IOException e) {
                // getAndSet logs only failures that no disconnect or end of stream preceded;
                // either way the thread ends.
                if (!stopped.getAndSet(true)) {
                    DebugLog.log("read failed: " + e.toString());
                }
                break;
            }
        }

        DebugLog.log("ConnectedThread stopping");
    }
}
