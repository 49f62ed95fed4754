/*
 * Checked exception the T=1 transfer code throws when a block exchange fails, carrying a message,
 * a cause or both.
 */
package sasc.android.smartcardio;

public final class CardProtocolException extends Exception {
	public CardProtocolException(String details) {
		super(details);
	}
	
	public CardProtocolException(String details, Throwable cause) {
		super(details, cause);
	}
	
	public CardProtocolException(Throwable cause) {
		super(cause);
	}
}
