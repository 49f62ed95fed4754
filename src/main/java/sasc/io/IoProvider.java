/*
 * Finds readers through a javax.smartcardio CardTerminals, waits for a card in one of them and
 * hands back a CardConnection that sends APDUs over the card's basic channel. connectTerminal is
 * the usual entry, and the wrapper it returns is the only link to the card until disconnect.
 * Library exceptions are rethrown as this package's CardException, with the original as cause.
 */
package sasc.io;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;

import sasc.android.smartcardio.BaseCardTerminal;
import sasc.terminal.CardException;
import sasc.terminal.CardConnection;

/**
 * Card access over javax.smartcardio terminals.
 */
public class IoProvider {

    private final CardTerminals terminals;

    public IoProvider(CardTerminals terminals) {
        this.terminals = terminals;
    }

    public List<CardTerminal> getTerminals() throws CardException {
        try {
            return terminals.list();
        } catch (javax.smartcardio.CardException e) {
            throw new CardException("Listing terminals failed", e);
        }
    }

    /**
     * Waits until a card is inserted in the named terminal ("*": any terminal), connects it and
     * clears the terminal's changed flag. Returns null when the thread is interrupted.
     */
    public CardConnection connectTerminal(String name) throws CardException {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                for (CardTerminal terminal : terminals.list(CardTerminals.State.CARD_INSERTION)) {
                    if ("*".equals(name) || terminal.getName().equals(name)) {
                        // Cleared first: one insertion is one try, even when connecting fails.
                        if (terminal instanceof BaseCardTerminal) {
                            ((BaseCardTerminal) terminal).setCardChanged(false);
                        }
                        // connect("*") lets the reader choose the protocol.
                        return new ConnectedCard(terminal.connect("*"));
                    }
                }
                // Timed, so a change signalled between list and wait is seen on the next pass.
                terminals.waitForChange(1000);
            }
        } catch (javax.smartcardio.CardException e) {
            // A failure raised while the thread is interrupted is not rethrown; the method then
            // returns null, as for a plain interruption.
            if (!Thread.currentThread().isInterrupted()) {
                throw new CardException("Connecting a terminal failed", e);
            }
        }
        return null;
    }

    private static final class ConnectedCard implements CardConnection {

        private final Card card;

        ConnectedCard(Card card) {
            this.card = card;
        }

        @Override
        public byte[] getAtr() {
            return card.getATR().getBytes();
        }

        @Override
        public byte[] transmit(byte[] command) throws CardException {
            try {
                // CommandAPDU parses the bytes into header, Lc and Le. The returned bytes include
                // the status word, which EmvSession relies on.
                return card.getBasicChannel().transmit(new CommandAPDU(command)).getBytes();
            } catch (javax.smartcardio.CardException e) {
                throw new CardException("transmit failed", e);
            }
        }

        @Override
        public void disconnect() throws CardException {
            try {
                // false: the card is not reset on disconnect.
                card.disconnect(false);
            } catch (javax.smartcardio.CardException e) {
                throw new CardException("disconnect failed", e);
            }
        }
    }
}
