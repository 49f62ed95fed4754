/*
 * Connects to an ISO 7816 card through a CCID reader. The constructor maps the protocol string,
 * powers the card on, keeps the ATR, sets slot parameters from it and creates channel 0.
 * transmitRaw either forwards escape commands to the slot or builds feature and property TLV
 * blocks from the reader descriptor and USB id. A CardProtocolException during control calls,
 * channel opening or status polling marks the card REMOVED, after which isConnected reports false.
 */
package sasc.android.smartcardio;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

import sasc.android.smartcard.DebugLog;
import sasc.android.usb.CcidDescriptor;
import sasc.control.ControlCodes;
import sasc.util.ByteUtil;

/**
 * ISO 7816 card reached through a CCID reader. All card I/O goes through the reader's CcidSlot
 * handle, which this card shares with its terminal.
 */
public final class Iso7816Card extends AbstractSmartcard {
    
    private final CcidTerminal ccidr;
    
    /**
     * This is the same CcidSlot object the terminal returns from getHandle, so card and terminal
     * share one connection state, including the protocol field read by getProtocol.
     */
    CcidSlot handle;

    private final ATR atr;
    private final CcidChannel basicChannel;

    
    public Iso7816Card(CcidTerminal ccidr, String protocol) throws CardException {
        this.ccidr = ccidr;
        handle = ccidr.getHandle();

        ProtocolType proto = null;
        // Any other string, such as T=CL, throws IllegalArgumentException before the card is
        // powered.
        if (protocol.equals("*")) {
            proto = ProtocolType.ANY;
        } else if (protocol.equalsIgnoreCase("T=0")) {
            proto = ProtocolType.T_0;
        } else if (protocol.equalsIgnoreCase("T=1")) {
            proto = ProtocolType.T_1;
        } else {
            throw new IllegalArgumentException("Unsupported protocol " + protocol);
        }

        try {
            // setParameters takes the ATR bytes, so powerOn must come first.
            byte[] atrBytes = handle.powerOn();
            DebugLog.logCcid("atr " + ByteUtil.toHexString(atrBytes));
            atr = new ATR(atrBytes);
            handle.setParameters(proto, atrBytes);
            basicChannel = new CcidChannel(this, 0);
        } catch (CardProtocolException e) {
            throw new CardException("Card init failed", e);
        }
        // State becomes OK only after power-on, ATR parsing and parameter setup all succeed; if
        // any of them fails, the constructor throws instead.
        this.setState(CardStatus.OK);
    }

    /** {@inheritDoc}
     */
    @Override
    public void disconnectCard(boolean reset) throws CardException {
        try {
            // With reset false the card is powered back on after the power-off; with reset true it
            // is left off.
            handle.powerOff();
            if (!reset) handle.powerOn();
        } catch (CardProtocolException e) {
            throw new CardException("disconnect() failed", e);
        }
    }

    /**
     * @param controlCode
     * @param cmd
     * @return
     * @throws javax.smartcardio.CardException
     */
    @Override
    public byte[] transmitRaw(int controlCode, byte[] cmd) throws CardException {
        try {
            byte[] result = null;
            DebugLog.logCcid("transmitControlCommand controlCode: " + controlCode + " cmd: " + ByteUtil.toHexString(cmd));
            CcidDescriptor cd = handle.terminal.getCcidDescriptor();

            if (controlCode == ControlCodes.CCID_ESCAPE) {
                if (handle.terminal.getUsbId() >> 16 == 0x08e6) {
                    byte[] skiptThis = {(byte) 0x52, (byte) 0xF8, (byte) 0x04, (byte) 0x01, (byte) 0x00};
                    if (handle.terminal.getUsbId() == 149312771 && cmd.length == 6) {
                        Arrays.equals(cmd, skiptThis);
                    }
                }
                // The escape reply is returned unchanged, and the descriptor's maximum message
                // length bounds the exchange.
                result = handle.escape(cmd, cd.getMaxMessageLength());
            } else if (controlCode == ControlCodes.GET_FEATURE_REQUEST) {
                // Built locally without reader I/O: tag 0x12 carries the GET_TLV_PROPERTIES code
                // and tag 0x13 the CCID_ESCAPE code, each as four bytes from intToBytes.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x12); //tag
                out.write(0x04); //len
                out.write(ByteUtil.intToBytes(ControlCodes.GET_TLV_PROPERTIES), 0, 4);
                out.write(0x13); //tag
                out.write(0x04); //len
                out.write(ByteUtil.intToBytes(ControlCodes.CCID_ESCAPE), 0, 4);
                result = out.toByteArray();

            } else if (controlCode == ControlCodes.PIN_VERIFY) {
                result = null;

            } else if (controlCode == ControlCodes.GET_TLV_PROPERTIES) {
                // Each property is written as tag, one-byte length, value, and the entries are
                // appended in a fixed order.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x01); //tag
                out.write(0x02); //len
                // Low byte first: an LCD layout of 0x0210 gives 01 02 10 02.
                out.write(((byte) cd.getLcdLayout() & 0xFF));
                out.write(((byte) (cd.getLcdLayout() >> 8) & 0xFF));

                // A positive layout adds the same two bytes as separate zero-padded entries:
                // 0x0210 gives 04 02 10 00 05 02 02 00.
                if (cd.getLcdLayout() > 0) {
                    out.write(0x04); //tag
                    out.write(0x02); //len
                    out.write(((byte) cd.getLcdLayout() & 0xFF));
                    out.write(0);
                    out.write(0x05); //tag
                    out.write(0x02); //len
                    out.write(((byte) (cd.getLcdLayout() >> 8 & 0xFF)));
                    out.write(0);
                }

                out.write(0x03); //tag
                out.write(0x01); //len
                out.write(0);

                // Readers with this vendor half of the USB id get an extra escape with the single
                // byte 0x02. A non-null reply is appended under tag 0x08 with a one-byte length.
                // If the escape fails, the whole call fails and the card is marked REMOVED.
                if (handle.terminal.getUsbId() >> 16 == 0x08e6) {
                    byte[] resp = handle.escape(new byte[]{0x02}, cd.getMaxMessageLength());
                    if (resp != null) {
                        out.write(0x08); //tag
                        out.write(resp.length); //len
                        out.write(resp, 0, resp.length);
                    }
                }

                // Only these two exact USB ids get tags 0x06, 0x07 and 0x02 with values 4, 8 and
                // 2.
                if (handle.terminal.getUsbId() == 149304440 || handle.terminal.getUsbId() == 159514632) {
                    out.write(0x06); //tag
                    out.write(0x01); //len
                    out.write(4);

                    out.write(0x07); //tag
                    out.write(0x01); //len
                    out.write(8);

                    out.write(0x02); //tag
                    out.write(0x01); //len
                    out.write(2);
                }

                out.write(0x09); //tag
                out.write(0x01); //len
                out.write(0x01);

                // The upper 16 bits of the USB id are written as the vendor and the lower 16
                // bits as the product, both low byte first. A USB id of 0x12345678 gives 0b 02
                // 34 12 0c 02 78 56.
                int vendor = handle.terminal.getUsbId() >> 16 & 0xffff;
                out.write(0x0b); //tag
                out.write(0x02); //len
                out.write((byte) (vendor & 0xFF));
                out.write((byte) (vendor >> 8));

                int product = handle.terminal.getUsbId() & 0xffff;
                out.write(0x0c); //tag
                out.write(0x02); //len
                out.write((byte) (product & 0xFF));
                out.write((byte) (product >> 8));

                boolean secure = false;

                // Either feature bit, 0x40000 or 0x10000, sets the secure flag.
                if ((cd.getFeaturesValue() & 0x40000) > 0) {
                    secure = true;
                } else if ((cd.getFeaturesValue() & 0x10000) > 0) {
                    secure = true;
                }

                out.write(0x0a); //tag
                out.write(0x04); //len

                out.write(0x00);
                out.write(0x00);
                //secure keyboard
                out.write((byte) (((secure ? 0x10000 : 0) >> 16) & 0xFF));
                out.write(0x00);
                result = out.toByteArray();

            } else if (controlCode == ControlCodes.DATA_READ) {
                result = null;
            } else if (controlCode == ControlCodes.DATA_WRITE) {

            } else if (controlCode == ControlCodes.ESCAPE) {
                result = handle.escape(cmd, cd.getMaxMessageLength());
            }
            // PIN_VERIFY, DATA_READ, DATA_WRITE and any code with no branch return null.
            return result;
        } catch (CardProtocolException ex) {
            setState(CardStatus.REMOVED);  //if error start by assuming card is lost
            throw new CardException("transmitControlCommand() failed", ex);
        }
    }

    /** {@inheritDoc}
     */
    @Override
    protected BaseCardTerminal getTerminal() {
        return ccidr;
    }

    /** {@inheritDoc}
     */
    @Override
    protected boolean isConnected() {
        boolean connected = false;
        // The slot is polled only while the state is OK. A failed poll sets REMOVED, so later
        // calls return false without touching the reader.
        if (getState() == CardStatus.OK) {
            try {
                handle.getSlotStatus();
                connected = true;
            } catch (CardProtocolException e) {
                this.setState(CardStatus.REMOVED);
            }
        }
        return connected;
    }

    @Override
    public ProtocolType getProtocolType() {
        // This reads the slot's protocol after setParameters, which can differ from the string
        // passed to the constructor.
        return handle.protocol;
    }

    CcidTerminal getCcidTerminal() {
        return ccidr;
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
        String protocolStr = null;
        // Any value other than T_0 or T_1, including ANY, yields "Unknown protocol" followed by
        // the enum name.
        switch (handle.protocol) {
            case T_0:
                protocolStr = "T=0";
                break;
            case T_1:
                protocolStr = "T=1";
                break;
            default:
                protocolStr = "Unknown protocol " + handle.protocol;
        }
        return protocolStr;
    }

    /**
     * Shared command bytes 00 70 00 00 01: MANAGE CHANNEL with zero parameters and Le 1, so the
     * reply carries one channel-number byte before the status word.
     */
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
            // Success requires exactly three bytes ending in 90 00. For example, 01 90 00 creates
            // a channel object numbered 1.
            byte[] responseApdu = handle.transmitApdu(manageChannelCommand, ccidr.getCcidDescriptor().getMaxMessageLength());
        
            //check responseApdu for status word (at the end)
            if (responseApdu.length != 3 || statusWord(responseApdu) != 0x9000) {
                throw new CardException("openLogicalChannel() failed, card response: " + ByteUtil.toHexString(responseApdu) );
            }
            return new CcidChannel(this, responseApdu[0]);
        } catch (CardProtocolException ex) {
            setState(CardStatus.REMOVED);
            throw new CardException("openLogicalChannel() failed", ex);
        }
    }

    /** {@inheritDoc}
     */
    @Override
    public String toString() {
        return "ISO7816-4 card in " + ccidr.getName() + ", protocol " + getProtocol() + ", state " + getState();
    }

}
