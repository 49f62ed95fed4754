/*
 * Holds the per-reader T=1 link state that T1Protocol reads and updates across exchanges: transfer
 * state, send and receive sequence bits, the card's information field size, a pending wait time
 * extension, the last sent block header and the checksum mode. setChecksumType fixes
 * checksumLength, which isChecksumValid and the reply length checks depend on.
 */
package sasc.android.smartcardio;

import sasc.android.smartcard.DebugLog;
import sasc.android.util.AndroidUtils;
import sasc.util.ByteUtil;

public final class T1State {
	TransferState state = TransferState.SENDING;
    int maxRetries;
    byte ifs;
    byte ifsDefault;
    CcidTerminal terminal;
    int checksumLength;
    ChecksumType checksumType;
    int recvSeq;
    int sendSeq;
    int waitTimeExtension;
    boolean moreData = false;
    byte[] lastHeader = new byte[4];
	
	public T1State(CcidTerminal terminal) {
		this.terminal = terminal;
		maxRetries = 3;
		ifs = 32;
		ifsDefault = 32;
		recvSeq = 0;
		sendSeq = 0;
		waitTimeExtension = 0;
		setChecksumType(ChecksumType.LRC); // LRC by default
	}
   
    static boolean isChecksumValid(T1State st, byte[] buffer, int len) {
    	DebugLog.logCcid("isChecksumValid "+ ByteUtil.toHex(buffer, 0, len)+", len: "+len);
    	// A length shorter than the checksum yields false instead of indexing before the buffer;
    	// the epilogue is recomputed over all bytes before it.
    	if ((len-st.checksumLength) >= 0) {
        	switch (st.checksumType) { 
        	case LRC: 
        		return buffer[len-1] == AndroidUtils.calculateLrc(buffer, len-1);
            case CRC: 
            	byte[] l = AndroidUtils.calculateCrc(buffer, len-2);
            	return (l[0] == buffer[len-2]) && (l[1] == buffer[len-1]);
            default:
            	break;
        	}
		}
		return false;
	}
    
    public void setChecksumType(ChecksumType csType) {
        this.checksumType = csType;
        switch (csType) {
            case LRC: 
            	checksumLength = 1;
            	break;
            case CRC: 
            	checksumLength = 2;
            	break;
            default: break;
        }
    }
    
    @Override
    public String toString() {
        return "" + state;
    }
}
