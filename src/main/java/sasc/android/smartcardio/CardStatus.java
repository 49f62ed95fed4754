/*
 * Enumerates three card connection outcomes: OK, removed and disconnected.
 */
package sasc.android.smartcardio;

public enum CardStatus {
    OK, REMOVED, DISCONNECTED;

}
