/*
 * Contract through which handlers such as NeoCardHandler exchange APDUs; transmit and disconnect
 * report failures as the checked CardException.
 */
package sasc.terminal;

/**
 * A connected card: its ATR, the APDU exchange and the disconnect.
 */
public interface CardConnection {

    byte[] getAtr();

    /** Sends a command APDU and returns the response APDU (data followed by SW1 SW2). */
    byte[] transmit(byte[] command) throws CardException;

    void disconnect() throws CardException;
}
