package sasc.android.smartcardio;

/**
 * Identifier for the protocol used for CCID communication.
 *
 */
public enum CcidProtocol {

    /**
     * CCID communication protocol.
     */
    PROTOCOL_CCID,
    /**
     * ICCD CCID_A communication protocol.
     */
    PROTOCOL_ICCD_A,
    /**
     * ICCD CCID_B communication protocol.
     */
    PROTOCOL_ICCD_B,

}
