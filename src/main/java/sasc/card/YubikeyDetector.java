/*
 * Compares the connection's ATR byte for byte with two fixed ATR values. On a match it logs and
 * runs NeoCardHandler on the same connection in the calling thread, so detect returns only after
 * the handler finishes. Any other card is left untouched, and exceptions from getAtr pass through
 * as CardException.
 */
package sasc.card;

import java.util.Arrays;

import sasc.terminal.CardException;
import sasc.terminal.CardConnection;
import sasc.util.ByteUtil;
import sasc.util.LogManager;
import sasc.neo.NeoCardHandler;

/**
 * Identifies a Yubikey NEO by its ATR and hands the card
 * over to NeoCardHandler.
 *
 */
public final class YubikeyDetector {

    private CardConnection card;

    public YubikeyDetector(CardConnection card) {
        this.card = card;
    }

    public final void detect() throws CardException {
        byte[] neo102modeSwitchAtr = ByteUtil.fromHex("3b fd 13 00 00 81 31 fe 45 41 37 30 30 36 43 47 20 32 34 32 52 31 d6");
        byte[] neo103pcscAtr = ByteUtil.fromHex("3b 8d 80 01 41 37 30 30 36 43 47 20 32 34 32 52 31 3f");

        if (Arrays.equals(neo102modeSwitchAtr, card.getAtr())
                || Arrays.equals(neo103pcscAtr, card.getAtr())) {
            LogManager.log("Found Yubikey NEO ATR");
            new NeoCardHandler(card).run();
        }
    }

}
