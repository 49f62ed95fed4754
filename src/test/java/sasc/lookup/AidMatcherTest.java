/*
 * After AidMatcher.initialize, findMatches returns each matching description for an ATR, here a
 * specific model and a generic pattern for the same one, and null rather than an empty list when
 * none match.
 */
package sasc.lookup;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import sasc.util.ByteUtil;

public class AidMatcherTest {

    @Test
    public void namesCardsByAtr() {
        AidMatcher.initialize();
        assertEquals(Arrays.asList("Yubico Yubikey NEO (PC/SC mode)",
                "ISO 14443-4 contactless card (ATR made from its historical bytes)"),
                AidMatcher.findMatches(ByteUtil.fromHex("3B 8D 80 01 41 37 30 30 36 43 47 20 32 34 32 52 31 3F")));
        assertNull(AidMatcher.findMatches(ByteUtil.fromHex("3B 6C 00 00 45 4D 56 2D 53 54 41 4E 44 2D 49 4E")));
    }
}
