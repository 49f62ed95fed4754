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
    
    private int usbId;
    
    private int flags;
    
    private CardLink link;
    
    private Iso7816Card card;
    
    private CcidSlot handle;
    
    private CcidDescriptor ccidDescriptor = null;
    
    private CcidProtocol proto;

    /**
     * 
     * @param usbId
     * @param link
     * @param transportType 
     */
    public CcidTerminal(int usbId, CardLink link, final TransportType transportType) {
        super(transportType);
        
        this.usbId = usbId;
        this.link = link;
        this.handle = new CcidSlot(this, link);
    }

    /**
     * Updates the terminal and its handle together so the two never disagree.
     */
    public void setLink(CardLink link) {
        this.link = link;
        handle.setLink(link);
    }
    
    public void setProtocol(CcidProtocol proto) {
        this.proto = proto;
    }
    
    public void setCcidDescriptor(CcidDescriptor ccidDescriptor) {
        this.ccidDescriptor = ccidDescriptor;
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
    public void release() {
// no op
    }
    
    /**
     * Returns the USB id: vendor id << 16 | product id.
     * @return
     */
    public int getUsbId() {
        return usbId;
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
    public CcidSlot getHandle() {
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
        return link.getName();
    }

    /**
     * Returns the CcidDescriptor of this reader.
     *
     * @return a CCID descriptor
     */
    public CcidDescriptor getCcidDescriptor() {
        return ccidDescriptor;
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
