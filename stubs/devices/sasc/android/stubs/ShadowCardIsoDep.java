/*
 * transceive ignores the IsoDep timeout and the maximum transceive length, so the card answers at
 * once whatever the command's size, where a phone's link fails on a too-long command or a slow
 * card.
 */
package sasc.android.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for a device: the phone's ISO-DEP link to a card in the NFC field, not the real thing.
 * Runs the real IsoDep constructor (historical bytes and hi-layer response come from the Tag
 * extras) and passes transceive to the EmvCardStandIn the tag was made for (NfcStandIn.tagIntent),
 * found by the tag's cookie. A card that fails (torn) gives TagLostException, as the phone does.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

    private static final Map<Long, EmvCardStandIn> CARDS = new ConcurrentHashMap<Long, EmvCardStandIn>();

    @RealObject
    IsoDep realIsoDep;

    static void put(long cookie, EmvCardStandIn card) {
        CARDS.put(cookie, card);
    }

    /** Forgets every tag (static state; call before each test). */
    public static void reset() {
        CARDS.clear();
    }

    @Override
    @Implementation
    protected void __constructor__(Tag tag) {
        // the original IsoDep(Tag) body; ShadowIsoDep's is a no-op
        Shadow.invokeConstructor(IsoDep.class, realIsoDep, ClassParameter.from(Tag.class, tag));
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!realIsoDep.isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        long cookie = ReflectionHelpers.<Long>getField(realIsoDep.getTag(), "mCookie");
        EmvCardStandIn card = CARDS.get(cookie);
        try {
            if (card == null) {
                throw new IOException("No card in the field");
            }
            return card.process(data);
        } catch (IOException e) {
            throw new TagLostException(e.getMessage());
        }
    }
}
