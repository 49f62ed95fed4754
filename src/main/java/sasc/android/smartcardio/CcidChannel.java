/*
 * Sends command APDUs on one logical channel of an ISO 7816 card behind a CCID reader. transmit
 * passes each APDU to the terminal's shared CcidSlot, along with the reader descriptor's maximum
 * message length. It rethrows protocol failures as IOException.
 */
package sasc.android.smartcardio;

import java.io.IOException;

import sasc.android.smartcard.DebugLog;

public final class CcidChannel extends AbstractCardChannel {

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
     * @see sasc.android.smartcardio.AbstractCardChannel#transmit(byte[])
     */
    @Override
    public byte[] transmit(byte[] cAPDU) throws IOException {
        try {
            // These checks only write diagnostics and never return early, so the transmit below
            // always runs.
            if (card == null) {
                DebugLog.logCcid("card null");
            }
            
            if (card.getCcidTerminal() == null) {
                DebugLog.logCcid("card ccidr null");
            }
            
            if (card.getCcidTerminal().getHandle() == null) {
                DebugLog.logCcid("card ctx null");
            }

            if (card.getCcidTerminal().getCcidDescriptor() == null) {
                DebugLog.logCcid("card.cciddesc null");
            }

            if (card.getProtocolType() == null) {
                DebugLog.logCcid("c.proto == null");
            }
            
            // The descriptor's maximum message length goes to the slot with every APDU, whichever
            // channel number this object carries.
            return card.getCcidTerminal().getHandle().transmitApdu(cAPDU, card.getCcidTerminal().getCcidDescriptor().getMaxMessageLength());
        } catch (CardProtocolException ex) {
            // Wrapping is needed because the overridden transmit may only throw IOException.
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
