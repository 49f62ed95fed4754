/*
 * Abstraction of a reader connection: send CCID messages, receive bulk responses with a timeout,
 * length and sequence limit, and make raw control transfers.
 */
package sasc.android.smartcardio;

public interface CardLink {
	String getName();

	CcidBulkResponse receive(int timeout, int maxLength, int earliestSeq)
			throws CardProtocolException;
    
    void send(CcidMessage message) throws CardProtocolException;
    
    int transmit(int requestType, int request, int value, byte[] bytes, int length, int timeout);
}
