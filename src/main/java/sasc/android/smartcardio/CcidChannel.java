package sasc.android.smartcardio;

import java.io.IOException;

import sasc.android.smartcard.DebugLog;

/**
 * Channel on an Iso7816Card. Every command is sent through the terminal's handle and limited to
 * the descriptor's max message length.
 */
public final class CcidChannel extends CardChannel2 {

    Iso7816Card card;

    public CcidChannel(Iso7816Card card, int channelNo) {
        super(card, channelNo);
        this.card = card;
    }

    /** {@inheritDoc}
     *
     * @param cAPDU
     * @return
     * @throws IOException
     * @see sasc.android.smartcardio.CardChannel2#transmit(byte[])
     */
    @Override
    public byte[] transmit(byte[] cAPDU) throws IOException {
        try {
            // These checks only log. A null reference still fails with NullPointerException at the
            // transmit call below.
            if (card == null) {
                DebugLog.logCcid("card null");
            }
            
            if (card.getCcidTerminal() == null) {
                DebugLog.logCcid("card ccidr null");
            }
            
            if (card.getCcidTerminal().getHandle() == null) {
                DebugLog.logCcid("card ctx null");
            }

            if (card.getCcidTerminal().getUsbDevice() == null) {
                DebugLog.logCcid("card.cciddesc null");
            }

            if (card.getBasicChannel2() == null) {
                DebugLog.logCcid("c.proto == null");
            }
            
            byte[] rAPDU = card.getCcidTerminal().getHandle().transmitApdu(cAPDU, card.getCcidTerminal().getUsbDevice().getMaxMessageLength());
            return rAPDU;
        } catch (CardProtocolException ex) {
            throw new IOException(ex);
        }
    }

    /** {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Ccid channel " + channelNo;
    }

}
