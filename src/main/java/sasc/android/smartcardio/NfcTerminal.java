package sasc.android.smartcardio;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

/**
 * Represents a terminal to the embedded NFC reader.
 * The {@code NfcTerminal} object wraps an instance of {@link IsoDep} for the card in range.
 * 
 */
public final class NfcTerminal extends BaseCardTerminal {

    /**
     * Cleared by release. Reads and writes go through the synchronized accessors.
     */
    private volatile IsoDep isoDepTag;

    private NfcCard card;

    public NfcTerminal() {
        super(TransportType.NFC);
    }

    public synchronized void setIsoDep(IsoDep tag) {
        this.isoDepTag = tag;
    }
    
    /** {@inheritDoc}
     *
     * @param protocol
     * @return
     * @throws CardException
     * @see javax.smartcardio.CardTerminal#connect(java.lang.String)
     */
    @Override
    public Card connect(String protocol) throws CardException {
        if (card != null) {
            if (card.isConnected()) {
                String connectedProtocol = card.getProtocol();
                if (protocol.equals("*") || protocol.equalsIgnoreCase(connectedProtocol)) {
                    return card;
                } else {
                    throw new CardException("Cannot connect using " + protocol + ", connection already established using "
                            + connectedProtocol);
                }
            }
            card = null;
        }
        IsoDep tag = getIsoDep();
        if (tag != null && isCardPresent()) {
            card = new NfcCard(this, protocol, tag);
        } else {
            throw new CardException("connect() failed. Card not present");
        }
        return card;
    }

    /** {@inheritDoc}
     *
     * Closes the current ISO-DEP object and resets the terminal state.
     */
    @Override
    public void release() {
        // Errors from close are ignored because the finally block clears the tag, the flags and
        // exclusivity in every case.
        try {
            IsoDep tag = this.getIsoDep();
            if (tag != null) {
                tag.close(); //release
            }
        } catch (IOException ex) {
        } finally {
            setIsoDep(null);
            setCardPresent(false);
            setCardChanged(false);
            releaseExclusive();
        }

    }

    /**
     * Returns the ISO-DEP object of the NFC card attached to this terminal. If no card is present,
     * returns {@code null}.
     * @return the ISO-DEP object for the currently attached card, or {@code null} if no card is present
     */
    public synchronized IsoDep getIsoDep() {
        return this.isoDepTag;
    }

    
    /** {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Embedded NFC";
    }

    /**
     *
     * @return
     */
    @Override
    public boolean isCardPresent() {
        // A missing tag means no card, whatever the presence flag says.
        if (getIsoDep() == null) return false;
        return cardPresent.get();
    }

}
