/*
 * Carries APDUs for one logical channel of an NFC card. transmit answers two get-data commands
 * locally, returning the tag UID and the synthetic ATR's historical bytes, each followed by 90 00.
 * Every other APDU goes to the card's IsoDep transceive.
 */
package sasc.android.smartcardio;

import java.io.IOException;

public final class NfcChannel extends AbstractCardChannel {

    NfcCard card;

    public NfcChannel(NfcCard card, int channelNo) {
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
    protected byte[] transmit(byte[] cAPDU) throws IOException {
        byte[] rAPDU;
            //answer FF CA 00 00 00 (UID) and FF CA 01 00 00 (historical bytes) locally
            if (cAPDU[0] == (byte) 0xff && cAPDU[1] == (byte) 0xca && cAPDU[2] == (byte) 0x00 && cAPDU[3] == (byte) 0x00 && cAPDU[4] == (byte) 0x00) {
                byte[] uid = card.getIsoDep().getTag().getId();
                rAPDU = new byte[uid.length + 2];
                System.arraycopy(uid, 0, rAPDU, 0, uid.length);
                rAPDU[rAPDU.length - 2] = (byte) 0x90;
                rAPDU[rAPDU.length - 1] = (byte) 0x00;
            } else if (cAPDU[0] == (byte) 0xff && cAPDU[1] == (byte) 0xca && cAPDU[2] == (byte) 0x01 && cAPDU[3] == (byte) 0x00 && cAPDU[4] == (byte) 0x00) {
                // These historical bytes come from the ATR that NfcCard built at connect time, not
                // from a new exchange with the card.
                byte[] histBytes = card.getATR().getHistoricalBytes();
                rAPDU = new byte[histBytes.length + 2];
                System.arraycopy(histBytes, 0, rAPDU, 0, histBytes.length);
                rAPDU[rAPDU.length - 2] = (byte) 0x90;
                rAPDU[rAPDU.length - 1] = (byte) 0x00;
            } else {
                // An IOException from transceive propagates unchanged to the caller.
                rAPDU = card.getIsoDep().transceive(cAPDU);
            }
            return rAPDU;
    }

    /** {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Nfc card channel " + channelNo;
    }

}
