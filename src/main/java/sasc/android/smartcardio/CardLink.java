package sasc.android.smartcardio;

public interface CardLink {
	String getName();

	CcidBulkResponse exchange(int slot, int seq, int encryptedLength)
			throws CardProtocolException;
    
    void configure(CcidMessage configMsg) throws CardProtocolException;
    
    int transmit(int slot, int seq, int clen, byte[] cdata, int rapdulen, int timeout);
}
