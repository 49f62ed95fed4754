/*
 * Drives one CCID reader slot. Every public operation is synchronized on the slot, builds a
 * PC_to_RDR message through send, which takes the terminal's next sequence number, and waits for
 * the reply carrying that number. powerOn and then setParameters with the ATR must run before
 * transmitApdu, because setParameters fixes protocol and, for T=1 below APDU level, the block
 * state. sendData and receiveData split XfrBlock into separate halves, and the slot itself is
 * handed to PpsHelper and T1Protocol.
 */
package sasc.android.smartcardio;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import sasc.android.smartcard.DebugLog;
import sasc.util.ByteUtil;

/**
 * The CCID conversation with the card in one reader slot: every command goes out as a bulk
 * message through the reader link, tagged with the terminal's next sequence number, and the
 * reply with that sequence is read back. The readers served here have one slot, so bSlot is 0.
 */
public final class CcidSlot {

    private static final int SLOT = 0;

    /** Bytes of the bulk message header in front of the data. */
    private static final int HEADER_LENGTH = 10;

    /**
     * Source of sequence numbers, timeout, the CCID descriptor and the card presence flags.
     */
    final CcidTerminal terminal;

    /** The protocol chosen by setParameters, null before. */
    ProtocolType protocol;

    /**
     * Not final: setLink swaps it, and later messages use the new link.
     */
    private CardLink link;

    /** T=1 block state; only for T=1 below APDU level. */
    private T1State t1State;

    /**
     * Shared by all T=1 exchanges of this slot; the card-specific state is passed in as t1State on
     * each call.
     */
    private final T1Protocol t1 = new T1Protocol();

    public CcidSlot(CcidTerminal terminal, CardLink link) {
        this.terminal = terminal;
        this.link = link;
    }

    public void setLink(CardLink link) {
        this.link = link;
    }

    private int features() {
        return terminal.getCcidDescriptor().getFeaturesValue();
    }

    /** Short or extended APDU level: the reader runs the transmission protocol itself. */
    private boolean isApduLevel() {
        // Either bit is enough. Example: dwFeatures 0x40000 or 0x20000 counts as APDU level;
        // 0x10000 does not.
        return (features() & 0x60000) != 0;
    }

    private int send(int type, int param1, int param2, int param3, byte[] data) throws CardProtocolException {
        int seq = terminal.nextCommandId();
        link.send(new CcidMessage((byte) type, SLOT, seq, (byte) param1, (byte) param2, (byte) param3, data));
        return seq;
    }

    private CcidBulkResponse receive(int max, int seq, String command) throws CardProtocolException {
        CcidBulkResponse response = link.receive(terminal.getTimeout(), max, seq);
        // A failed reply becomes an exception named after the command, so callers of transceive
        // only see the data of successful replies.
        if (response.isFailed()) {
            throw new CardProtocolException(command + " failed: " + response.getErrorMessage());
        }
        return response;
    }

    private CcidBulkResponse transceive(int type, int param1, byte[] data, int max, String command) throws CardProtocolException {
        return receive(max, send(type, param1, 0, 0, data), command);
    }

    /**
     * PC_to_RDR_IccPowerOn with automatic voltage selection.
     *
     * @return the ATR
     */
    public synchronized byte[] powerOn() throws CardProtocolException {
        return transceive(0x62, 0, null, terminal.getCcidDescriptor().getMaxMessageLength(), "IccPowerOn").getData();
    }

    public synchronized void powerOff() throws CardProtocolException {
        transceive(0x63, 0, null, terminal.getCcidDescriptor().getMaxMessageLength(), "IccPowerOff");
    }

    /**
     * PC_to_RDR_GetSlotStatus. The terminal's present flag follows the ICC status, and a change
     * of presence also sets its changed flag. A failure is thrown only with a card in the slot,
     * since readers may report an empty slot as a failed command.
     */
    public synchronized IccStatus getSlotStatus() throws CardProtocolException {
        int seq = send(0x65, 0, 0, 0, null);
        // Read directly, not through receive, so a failed reply still yields its ICC status for
        // the presence update.
        CcidBulkResponse response = link.receive(terminal.getTimeout(), terminal.getCcidDescriptor().getMaxMessageLength(), seq);
        IccStatus status = response.getIccStatus();
        boolean present = status == IccStatus.ICC_PRESENT_AND_ACTIVE || status == IccStatus.ICC_PRESENT_AND_INACTIVE;
        // Compared before the flag is overwritten; this method only ever sets the changed flag and
        // never clears it.
        boolean changed = present != terminal.isCardPresent();
        terminal.setCardPresent(present);
        if (changed) {
            terminal.setCardChanged(true);
        }
        if (present) {
            terminal.onCardPresent();
        }
        DebugLog.logCcid("slot status: " + status + (changed ? " (changed)" : ""));
        if (response.isFailed() && present) {
            throw new CardProtocolException("GetSlotStatus failed: " + response.getErrorMessage());
        }
        return status;
    }

    /**
     * PC_to_RDR_Escape: a reader specific command.
     *
     * @return the reader's answer
     */
    public synchronized byte[] escape(byte[] cmd, int max) throws CardProtocolException {
        return transceive(0x6B, 0, cmd, max, "Escape").getData();
    }

    /**
     * Sends a PC_to_RDR_XfrBlock without waiting for its answer.
     *
     * @param levelParameter wLevelParameter: for character level readers the number of bytes
     *        expected back
     * @param bwi bBWI, the block waiting time multiplier
     */
    public synchronized void sendData(byte[] data, int levelParameter, int bwi) throws CardProtocolException {
        // bBWI goes in param1, and wLevelParameter goes little-endian in param2 and param3.
        // Example: 300 (0x12C) gives low byte 0x2C and high byte 0x01.
        send(0x6F, bwi, levelParameter, levelParameter >> 8, data);
    }

    /**
     * Reads the answer to sendData. A reader failure is not thrown but returned as code
     * 0x2BB for a parity error (bError 0xFD, XFR_PARITY_ERROR), the code T1Protocol retries on,
     * else 0x200 | bError, with whatever data came along; code 0 means success.
     *
     * @param max the most data bytes expected (the header comes on top)
     * @param seq the earliest sequence number accepted
     */
    public synchronized ResponseData receiveData(int max, int seq) throws CardProtocolException {
        // HEADER_LENGTH is added because max counts data bytes only.
        CcidBulkResponse response = link.receive(terminal.getTimeout(), max + HEADER_LENGTH, seq);
        ResponseData result = new ResponseData();
        int error = response.getErrorCode() & 0xFF;
        // Example: a failed reply with bError 0xFD gives 0x2BB, and one with 0xFE gives 0x2FE; a
        // reply not flagged failed gives 0 whatever its error byte.
        result.code = !response.isFailed() ? 0 : error == 0xFD ? 0x2BB : 0x200 | error;
        result.payload = response.getData();
        return result;
    }

    private byte[] xfrBlock(byte[] data, int max) throws CardProtocolException {
        return transceive(0x6F, 0, data, max, "XfrBlock").getData();
    }

    /**
     * Chooses the protocol and the transmission parameters from the ATR and tells the reader.
     * The requested protocol must be offered by the card, and in specific mode (TA2 present)
     * it must be the one TA2 names. F and D come from TA1, or are the defaults (0x11) when TA1
     * is absent or TA2 asks for implicit values. Below APDU level, a reader without automatic
     * PPS gets the PPS exchange from us when the card is in negotiable mode and anything differs
     * from the defaults; a refused PPS fails.
     */
    public synchronized void setParameters(ProtocolType requested, byte[] atrBytes) throws CardProtocolException {
        Atr atr = AtrParser.parseAtr(atrBytes);
        TransmissionParams params = atr.getProtocolParams();
        // interfaceBytes[i][j] is group i + 1, with j = 0 TA, 1 TB, 2 TC, 3 TD, so this is TA2.
        InterfaceByte ta2 = atr.interfaceBytes[1][0];
        // Any other requested type takes the card's own protocol from params.protocol.
        int t = requested == ProtocolType.T_0 ? 0 : requested == ProtocolType.T_1 ? 1 : params.protocol;
        // T=2 and up are never accepted, and with TA2 present only the protocol it names is.
        if (t > 1 || (t == 0 && !params.supportsT0) || (t == 1 && !params.supportsT1) || (ta2.present && t != params.protocol)) {
            throw new CardProtocolException("Card does not offer T=" + t);
        }
        InterfaceByte ta1 = atr.interfaceBytes[0][0];
        // Bit 5 of TA2 (0x10) set means implicit values. Example: TA1 0x96 with TA2 0x01 keeps
        // 0x96; with TA2 0x11 the default 0x11 is used.
        byte fidi = ta1.present && !(ta2.present && (ta2.value & 0x10) != 0) ? ta1.value : 0x11;
        boolean apduLevel = isApduLevel();

        // Example: TA1 0x13, T=1 requested from a card whose own protocol is T=1, no TA2, and a
        // reader with both 0xC0 feature bits clear: the request FF 11 13 00 goes out.
        if (!apduLevel && !ta2.present && (features() & 0xC0) == 0 && (fidi != 0x11 || t != params.protocol)) {
            byte[] pps = {(byte) 0xFF, (byte) (0x10 | t), fidi, 0};
            byte[] pps1 = {fidi};
            if (PpsHelper.sendPps(this, pps, pps.length, pps1) != 0) {
                throw new CardProtocolException("PPS refused by the card");
            }
            // pps1 is read back after the exchange, so whatever sendPps leaves there is the FiDi
            // sent to the reader.
            fidi = pps1[0];
        }

        // bmTCCKST bit 1: inverse convention
        int convention = atr.initialChar == 0x3F ? 0x02 : 0x00;
        // TC1: extra guard time
        byte guardTime = atr.interfaceBytes[0][2].present ? atr.interfaceBytes[0][2].value : 0;
        byte[] data;
        // Defaults used when the ATR has no T=1 group; for T=0 they are not sent.
        byte ifsc = 0x20;
        boolean crc = false;
        if (t == 0) {
            // TC2: waiting integer, 10 by default
            byte wi = atr.interfaceBytes[1][2].present ? atr.interfaceBytes[1][2].value : 10;
            data = new byte[]{fidi, (byte) convention, guardTime, wi, 0};
        } else {
            // T=1 bytes: TA (IFSC), TB (BWI/CWI), TC (bit 1: CRC) after the first TDi (i >= 2) naming T=1
            byte bwiCwi = 0x4D;
            // Example: TD1 0x81 and TD2 0x31 (T=1 at i = 1) make group 3 the T=1 group: TA3 gives
            // IFSC, TB3 gives BWI/CWI and TC3 the checksum.
            for (int i = 1; i < 6; i++) {
                if (atr.interfaceBytes[i][3].present && (atr.interfaceBytes[i][3].value & 0xF) == 1) {
                    InterfaceByte[] group = atr.interfaceBytes[i + 1];
                    if (group[0].present) ifsc = group[0].value;
                    if (group[1].present) bwiCwi = group[1].value;
                    crc = group[2].present && (group[2].value & 0x01) != 0;
                    break;
                }
            }
            // The T=1 structure is bmFindexDindex, bmTCCKST1, bGuardTimeT1, bmWaitingIntegersT1,
            // bClockStop, bIFSC and bNadValue; the T=0 form above holds the T=0 counterparts of
            // the first five fields.
            data = new byte[]{fidi, (byte) (0x10 | convention | (crc ? 1 : 0)), guardTime, bwiCwi, 0, ifsc, 0};
        }
        transceive(0x61, t, data, terminal.getCcidDescriptor().getMaxMessageLength(), "SetParameters");
        protocol = t == 1 ? ProtocolType.T_1 : ProtocolType.T_0;
        DebugLog.logCcid("protocol " + protocol + " Fi/Di 0x" + ByteUtil.byteToHex(fidi));

        // Cleared before the new state is built, so T=0, APDU level readers and a failed IFSD
        // exchange all leave it null.
        t1State = null;
        if (t == 1 && !apduLevel) {
            T1State st = new T1State(terminal);
            st.ifs = ifsc;
            if (crc) {
                st.setChecksumType(ChecksumType.CRC);
            }
            // without automatic IFSD exchange we announce the reader's IFSD ourselves
            if ((features() & 0x400) == 0
                    && T1Protocol.negotiateIfsd(st, (byte) Math.min(terminal.getCcidDescriptor().getMaxIfsd(), 254), this) < 0) {
                throw new CardProtocolException("IFSD negotiation failed");
            }
            t1State = st;
        }
    }

    /**
     * Sends a command APDU and returns the response APDU. APDU level readers get it in one
     * XfrBlock; for T=1 below APDU level it goes in blocks; for T=0 the TPDU goes in an XfrBlock,
     * 6Cxx repeats it with P3 = xx, and 61xx fetches the rest with GET RESPONSE.
     *
     * @param max the reader's largest message
     */
    public synchronized byte[] transmitApdu(byte[] apdu, int max) throws CardProtocolException {
        if (isApduLevel()) {
            // The reader runs T=0 or T=1 itself, so the APDU goes through unchanged.
            return xfrBlock(apdu, max);
        }
        if (protocol == ProtocolType.T_1) {
            // a chained answer may exceed one message: room for at least 256 bytes and SW1 SW2
            return t1.transmit(t1State, apdu, Math.max(max, 258), this);
        }
        byte[] tpdu;
        if (apdu.length == 4) {
            // case 1: P3 = 00
            tpdu = Arrays.copyOf(apdu, 5);
        } else if (apdu.length > 5 && apdu.length == 6 + (apdu[4] & 0xFF)) {
            // case 4: Le is not sent in T=0
            tpdu = Arrays.copyOf(apdu, apdu.length - 1);
        } else {
            // Cases 2 and 3 go as they are; the copy keeps the caller's array out of the P3
            // rewrite below.
            tpdu = apdu.clone();
        }
        byte[] response = xfrBlock(tpdu, max);
        int sw = AbstractSmartcard.statusWord(response);
        // Only a five-byte TPDU is resent, with the length the card named. Example: 6C 10 resends
        // with P3 0x10.
        if (sw >> 8 == 0x6C && tpdu.length == 5) {
            tpdu[4] = (byte) sw;
            response = xfrBlock(tpdu, max);
            sw = AbstractSmartcard.statusWord(response);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (sw >> 8 == 0x61) {
            // SW1 SW2 of each 61xx reply are dropped and its data kept, so the result is all the
            // data followed by the last status.
            out.write(response, 0, response.length - 2);
            // GET RESPONSE keeps only the channel bits of the original CLA and asks for as many
            // bytes as SW2 announced; 61 00 gives P3 00.
            response = xfrBlock(new byte[]{(byte) (apdu[0] & 0x03), (byte) 0xC0, 0, 0, (byte) sw}, max);
            sw = AbstractSmartcard.statusWord(response);
        }
        out.write(response, 0, response.length);
        return out.toByteArray();
    }
}
