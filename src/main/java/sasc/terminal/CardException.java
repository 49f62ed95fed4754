/*
 * Checked exception extending IOException, so code that catches IOException also catches card and
 * terminal failures.
 */
package sasc.terminal;

import java.io.IOException;

/**
 * Failure talking to a card or its terminal (the card was removed, the reader failed).
 */
public class CardException extends IOException {

    public CardException(String message, Throwable cause) {
        super(message, cause);
    }
}
