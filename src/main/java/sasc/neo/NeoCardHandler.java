/*
 * Sends one fixed SELECT command over a caller-supplied CardConnection and reports the result only
 * through LogManager. A successful answer is parsed into three version numbers and a program
 * sequence; any other answer is logged as hex. A CardException from transmit is not caught and
 * reaches the caller of run.
 */
package sasc.neo;

import sasc.terminal.CardException;
import sasc.terminal.CardConnection;
import sasc.util.ByteUtil;
import sasc.util.LogLevel;
import sasc.util.LogManager;

/**
 * Talks to a Yubikey NEO: selects its OTP applet, whose answer starts with the firmware version
 * (major, minor, build) and the configuration's program sequence.
 */
public final class NeoCardHandler {

    private static final byte[] SELECT_OTP = ByteUtil.fromHex("00 A4 04 00 08 A0 00 00 05 27 20 01 01");

    private final CardConnection card;

    public NeoCardHandler(CardConnection card) {
        this.card = card;
    }

    public void run() throws CardException {
        LogManager.log("Selecting the Yubikey NEO OTP applet");
        LogManager.log(LogLevel.DEBUG, "--> " + ByteUtil.toHex(SELECT_OTP));
        byte[] response = card.transmit(SELECT_OTP);
        LogManager.log(LogLevel.DEBUG, "<-- " + ByteUtil.toHex(response));
        int len = response.length;
        // Four data bytes plus the two status bytes make six. The last two must be the 90 00
        // success status; for example, "05 02 07 01 90 00" logs version 5.2.7, program sequence 1.
        if (len >= 6 && response[len - 2] == (byte) 0x90 && response[len - 1] == 0x00) {
            LogManager.log("Yubikey NEO OTP applet version " + (response[0] & 0xFF) + "." + (response[1] & 0xFF) + "."
                    + (response[2] & 0xFF) + ", program sequence " + (response[3] & 0xFF));
        } else {
            LogManager.log("Yubikey NEO OTP applet not selected: " + ByteUtil.toHex(response));
        }
    }
}
