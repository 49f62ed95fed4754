/*
 * Unchecked exception with a message-only and a message-plus-cause constructor, so card faults can
 * propagate without throws clauses.
 */
package sasc.smartcard;

/**
 * Unchecked failure of a card operation (a card that answers wrongly or not as expected).
 */
public class SmartCardException extends RuntimeException {

    public SmartCardException(String message) {
        super(message);
    }

    public SmartCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
