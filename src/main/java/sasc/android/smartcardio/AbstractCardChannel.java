/*
 * Puts the javax.smartcardio channel API on top of a raw byte transport. Both public transmit
 * methods go through transmitChecked, which checks the card's availability, exclusive access and
 * this channel's open state, rewrites CLA, then hands the bytes to the subclass. The closed flag
 * is the only state here; once close sets it, every later use throws. Transport IOExceptions come
 * back as CardException.
 */
package sasc.android.smartcardio;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import sasc.util.ByteUtil;

/**
 * Channel on an AbstractSmartcard. Subclasses only move the bytes (transmit(byte[])); the checks,
 * the logical channel number in CLA and closing are done here. Channel 0 is the basic channel.
 */
public abstract class AbstractCardChannel extends CardChannel {

    private final AbstractSmartcard smartcard;

    protected final int channelNo;

    /**
     * Volatile so a close on one thread is seen by checkOpen on another.
     */
    private volatile boolean closed = false;

    public AbstractCardChannel(AbstractSmartcard smartcard, int channelNo) {
        this.smartcard = smartcard;
        this.channelNo = channelNo;
    }

    /**
     * Sends a command APDU and returns the response APDU (data + SW1 SW2).
     *
     * @param cAPDU the command
     * @return the response
     * @throws IOException when the card cannot be reached
     */
    protected abstract byte[] transmit(byte[] cAPDU) throws IOException;

    private void checkOpen() {
        smartcard.checkAvailable();
        if (closed) {
            throw new IllegalStateException("Logical channel has been closed");
        }
    }

    @Override
    public Card getCard() {
        return smartcard;
    }

    @Override
    public int getChannelNumber() {
        checkOpen();
        return channelNo;
    }

    /**
     * MANAGE CHANNEL is refused: logical channels are opened by the card and closed by close().
     * An interindustry CLA gets this channel's number: channels 0-3 in bits 1-2, channels 4-19
     * as 0x40 plus (channel - 4) in bits 1-4. Proprietary CLAs (bit 8 set) go unchanged.
     */
    private byte[] transmitChecked(byte[] cAPDU) throws CardException {
        checkOpen();
        smartcard.checkExclusive();
        // Only INS is tested, so MANAGE CHANNEL is refused whatever its CLA.
        if (cAPDU.length >= 2 && cAPDU[1] == (byte) 0x70) {
            throw new IllegalArgumentException("MANAGE CHANNEL not allowed, use openLogicalChannel() and close()");
        }
        int cla = cAPDU[0] & 0xFF;
        if ((cla & 0x80) == 0) {
            if (channelNo <= 3) {
                // Mask 0xBC clears the old channel bits and bit 7 before the number goes in.
                // Example: CLA 0x0C on channel 1 gives 0x0D.
                cla = (cla & 0xBC) | channelNo;
            } else {
                // Mask 0xB0 clears the low four bits and bit 7, which is then set. Example: CLA
                // 0x00 on channel 5 gives 0x41. The caller's array is written in place.
                cla = (cla & 0xB0) | 0x40 | (channelNo - 4);
            }
            cAPDU[0] = (byte) cla;
        }
        try {
            return transmit(cAPDU);
        } catch (IOException ex) {
            throw new CardException("transmit() failed", ex);
        }
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        return new ResponseAPDU(transmitChecked(command.getBytes()));
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
        byte[] cAPDU = new byte[command.remaining()];
        command.get(cAPDU);
        byte[] rAPDU = transmitChecked(cAPDU);
        // Checked after the APDU went out, so on this exception the command is already sent and
        // the response buffer is left untouched.
        if (rAPDU.length > response.remaining()) {
            throw new IllegalArgumentException("Response buffer too small: " + rAPDU.length + " bytes needed");
        }
        response.put(rAPDU);
        return rAPDU.length;
    }

    /**
     * The basic channel cannot be closed. A logical channel sends MANAGE CHANNEL close
     * (00 70 80 channel) and counts as closed afterwards whatever the card answers.
     */
    @Override
    public void close() throws CardException {
        if (channelNo == 0) {
            throw new IllegalStateException("Cannot close basic channel");
        }
        if (closed) {
            return;
        }
        smartcard.checkAvailable();
        smartcard.checkExclusive();
        try {
            // Goes to the subclass directly, since transmitChecked rejects MANAGE CHANNEL; the CLA
            // stays 00 and P2 names the channel.
            byte[] rAPDU = transmit(new byte[]{0x00, 0x70, (byte) 0x80, (byte) channelNo});
            if (AbstractSmartcard.statusWord(rAPDU) != 0x9000) {
                throw new CardException("close() failed, card response: " + ByteUtil.toHexString(rAPDU));
            }
        } catch (IOException ex) {
            throw new CardException("close() failed", ex);
        } finally {
            // In finally so that a refused or failed close still marks the channel closed, and
            // later calls return at once.
            closed = true;
        }
    }
}
