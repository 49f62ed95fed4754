package sasc.android.smartcardio;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

import sasc.android.usb.CcidDescriptor;

/**
 * Represents a CCID/ICCD compatible smartcard reader.
 *
 */
public final class CcidTerminal extends BaseCardTerminal {
    
    /**
     * Command sequence number, which nextCommandId keeps within one byte.
     */
    private int commandCounter = 0;
    
    private int maxTransceiveLength;
    
    private int slotIndex;
    
    private int flags;
    
    private CardLink readerInfo;
    
    private Iso7816Card card;
    
    private CcidChannel2 handle;
    
    private CcidDescriptor usbDevice = null;
    
    private CcidProtocol proto;

    /**
     * 
     * @param slotIndex
     * @param readerInfo
     * @param transportType 
     */
    public CcidTerminal(int slotIndex, CardLink readerInfo, final TransportType transportType) {
        super(transportType);
        
        this.slotIndex = slotIndex;
        this.readerInfo = readerInfo;
        this.handle = new CcidChannel2(this, readerInfo);
    }

    /**
     * Updates the terminal and its handle together so the two never disagree.
     */
    public void setReaderInfo(CardLink readerInfo) {
        this.readerInfo = readerInfo;
        handle.setReaderInfo(readerInfo);
    }
    
    public void setProtocol(CcidProtocol proto) {
        this.proto = proto;
    }
    
    public void setUsbDevice(CcidDescriptor usbDevice) {
        this.usbDevice = usbDevice;
    }

    public void setMaxTransceiveLength(int max) {
        this.maxTransceiveLength = max;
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
        card = new Iso7816Card(this, protocol);
        return card;
    }

    /** {@inheritDoc}
     */
    @Override
    public void connect2() {
// no op
    }
    
    /**
     * Returns the slot index.
     * @return
     */
    public int getSlotIndex() {
        return slotIndex;
    }

    /**
     * 
     * @return
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Returns the handle / connection used for communication with the card.
     *
     * @return a handle
     */
    public CcidChannel2 getHandle() {
        return handle;
    }
    
    /**
     * Returns the used protocol for communication with the card.
     *
     * @return a protocol
     */
    public CcidProtocol getProtocol() {
        return proto;
    }

    /** {@inheritDoc}
     */
    @Override
    public String getName() {
        return readerInfo.getName();
    }

    /**
     * Returns the CcidDescriptor of this reader.
     *
     * @return a CCID descriptor
     */
    public CcidDescriptor getUsbDevice() {
        return usbDevice;
    }

    /**
     *
     * @return
     */
    @Override
    public boolean isCardPresent() {
        return cardPresent.get();
    }

    public int getCommandCounter() {
        return commandCounter;
    }

    /**
     * Increments before returning and wraps after 255: 254 gives 255, and 255 gives 0. The first
     * id returned is 1.
     */
    public int nextCommandId() {
        commandCounter++;
        if (commandCounter > 0x00ff) {
            commandCounter = 0;
        }
        return commandCounter;
    }

    
}
