package sasc.android.smartcardio;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import javax.smartcardio.ATR;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

import sasc.android.smartcard.DebugLog;
import sasc.android.util.AndroidUtils;
import sasc.util.ByteUtil;

/**
 * Represents a connection to an ISO14443 NFC card.
 * 
 */
public final class NfcCard extends AbstractSmartcard  {

    private final NfcTerminal terminal;
    private final IsoDep isoDep;

    private Iso14443Type atrType = Iso14443Type.UNKNOWN;
    
    final ProtocolType protocol;
    private final ATR atr;
    private final AbstractCardChannel basicChannel;

    /**
     * Creates an instance of {@code NfcCard}.
     * 
     * @param nfctr the Terminal object
     * @param protocol the protocol to establish a connection with
     * @param isoDep the ISO-DEP object of the card
     * @throws CardException
     */
    public NfcCard(NfcTerminal nfctr, String protocol, IsoDep isoDep) throws CardException {
        this.terminal = nfctr;
        this.isoDep = isoDep;
        // "*" maps to T_0, but getProtocol always reports "T=CL" whatever is stored here.
        if (protocol.equals("*")) {
            this.protocol = ProtocolType.T_0;
            
        } else if ("T=0".equalsIgnoreCase(protocol)) {
            this.protocol = ProtocolType.T_0;
            
        } else if ("T=1".equalsIgnoreCase(protocol)) {
            this.protocol = ProtocolType.T_1;
            
        } else if ("T=CL".equalsIgnoreCase(protocol)) {
            this.protocol = ProtocolType.T_CL;

        } else {
            throw new IllegalArgumentException("Unsupported protocol " + protocol);
        }
        
        final byte[] histBytes = isoDep.getHistoricalBytes();
        final byte[] hiLayerResp = isoDep.getHiLayerResponse();
        
        byte[] atrBytes = null;
        //Synthesize an ATR from the historical bytes
        if (histBytes != null) {
            // The ATR is laid out as TS 3B, then T0 = 0x80 | n, then TD1 80, then TD2 01, then the
            // n historical bytes, then TCK. T0 can only express up to 15 historical bytes.
            atrBytes = new byte[histBytes.length + 5];
            atrBytes[0] = 0x3b;
            atrBytes[1] = (byte) (0x80 | histBytes.length);
            atrBytes[2] = (byte) 0x80;
            atrBytes[3] = (byte) 0x01;
            System.arraycopy(histBytes, 0, atrBytes, 4, histBytes.length);
            byte checksum = 0;  // TCK
            // TCK is the XOR of every byte from T0 through the last historical byte; TS is left
            // out. One historical byte 00 gives 3B 81 80 01 00 00.
            for (int i = 1; i < atrBytes.length-1; i++) {
                checksum ^= atrBytes[i];
            }
            checksum = (byte) (checksum ^ (atrBytes[atrBytes.length-1])); //do weird xor on last byte (this is same as not xoring anything)
            atrBytes[atrBytes.length-1] = checksum;
        }
        //Fixed ATR when there are no historical bytes
        if (atrBytes == null) {
            // Fixed ATR with no historical bytes. TCK is 80 ^ 80 ^ 01 = 01.
            atrBytes = new byte[] {
                (byte) 0x3b,
                (byte) 0x80,
                (byte) 0x80,
                (byte) 0x01,
                (byte) 0x01,
            };
        }
        this.atr = new ATR(atrBytes);
        
        this.basicChannel = new NfcChannel(this, 0);

            // Type A is assumed when historical bytes exist, and type B when there is only a
            // hi-layer response. The type is used only by toString.
            if (histBytes != null) {
                DebugLog.logDebug("histBytes: " + ByteUtil.toHexString(histBytes));
                atrType = Iso14443Type.A;
            } else if (hiLayerResp != null) {
                DebugLog.logDebug("hiLayerResp: " + ByteUtil.toHexString(hiLayerResp));
                atrType = Iso14443Type.B;
            } else {
                atrType = Iso14443Type.UNKNOWN;
            }

            // Reflective lookups. Both values are only logged.
            Integer maxTransceiveLength = (Integer) AndroidUtils.invokeNoArgMethod(isoDep, "getMaxTransceiveLength");
            Integer timeout = (Integer) AndroidUtils.invokeNoArgMethod(isoDep,  "getTimeout");
            byte[] uid = isoDep.getTag().getId();

            DebugLog.logDebug("maxTransceiveLength: " + maxTransceiveLength);
            DebugLog.logDebug("timeout: " + timeout);
            DebugLog.logDebug("uid: " + ByteUtil.toHexString(uid));
            String[] techList = isoDep.getTag().getTechList();
            if (techList != null) {
                for (String tech : techList) {
                    DebugLog.logDebug("tech: " + tech);
                }
            }
        // A 5000 ms timeout is set before connect. If connect fails, the state never becomes OK.
        isoDep.setTimeout(5000);

        try {
            isoDep.connect();
        } catch (IOException ex) {
            throw new CardException("connect() failed", ex);
        }

        this.setState(CardStatus.OK);
    }

    /**
     * {@inheritDoc}
     *
     * @param reset indicates if the card should be reset
     * @throws CardException if this card is disconnected or disconnection fails for another reason
     * @see Card#disconnect(boolean)
     */
    @Override
    public void disconnectCard(boolean reset) throws CardException {
        // The finally block always runs release, so the terminal drops its tag and presence flags
        // even when close fails and whatever the reset flag is.
        try {
            isoDep.close();
        } catch (IOException ex) {
            throw new CardException("disconnect() failed", ex);
        } finally {
            terminal.release();
        }
    }

    /**
     *
     * @param controlCode
     * @param command
     * @return always {@code null}
     */
    @Override
    public byte[] transmitRaw(int controlCode, byte[] command) {
        return null;
    }

    /** {@inheritDoc}
     */
    @Override
    protected BaseCardTerminal getTerminal() {
        return terminal;
    }

    /** Checks if isoDep is connected.
     *
     * @return true if connected, otherwise false
     */
    @Override
    protected boolean isConnected() {
        boolean connected = false;
        if (getState() != CardStatus.OK) {
            //not connected
        } else {
            // Once IsoDep reports it is closed, the card is marked REMOVED and stays not
            // connected.
            connected = isoDep.isConnected();
            if (!connected) {
                this.setState(CardStatus.REMOVED);
            }
        }
        return connected;
    }

    @Override
    public ProtocolType getProtocolType() {
        return protocol;
    }

    /**
     *
     * @return
     */
    public IsoDep getIsoDep() {
        return isoDep;
    }

    /**
     * @return
     * @see javax.smartcardio.Card#getATR()
     */
    @Override
    public ATR getATR() {
        return atr;
    }

    /**
     * @return
     * @see javax.smartcardio.Card#getBasicChannel()
     */
    @Override
    public CardChannel getBasicChannel() {
        checkAvailable();
        return basicChannel;
    }

    /**
     * @return
     * @see javax.smartcardio.Card#getProtocol()
     */
    @Override
    public String getProtocol() {
        return "T=CL";
    }

    private static byte[] manageChannelCommand;
    static {
        manageChannelCommand = new byte[5];
        manageChannelCommand[1] = (byte) 0x70; //instruction byte (manage channel)
        manageChannelCommand[4] = 1; //Le byte
    }
    /** {@inheritDoc}
     *
     * @return
     * @throws CardException
     */
    @Override
    public CardChannel openLogicalChannel() throws CardException {
        checkAvailable();
        checkExclusive();
        try {
            // A transport failure also runs release, which releases the terminal along with the
            // card.
            byte[] responseApdu = isoDep.transceive(manageChannelCommand);

            //check responseApdu for status word (at the end)
            if (responseApdu.length != 3 || statusWord(responseApdu) != 0x9000) {
                throw new CardException("openLogicalChannel() failed, card response: " + ByteUtil.toHexString(responseApdu) );
            }
            return new NfcChannel(this, responseApdu[0]);
        } catch (IOException ex) {
            setState(CardStatus.REMOVED);
            terminal.release();
            throw new CardException("openLogicalChannel() failed", ex);
        }
    }

    /** {@inheritDoc}
     */
    @Override
    public String toString() {
        return "ISO14443" + atrType + "-4 card with synthetic ATR in " + terminal.getName() + ", protocol " + getProtocol() + ", state " + getState();
    }

}
