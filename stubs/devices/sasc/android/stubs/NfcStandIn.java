/*
 * enableAdapter also forgets the cards behind earlier tags, so transceive on a tag from an older
 * tagIntent then throws TagLostException, as if its card had left the field.
 */
package sasc.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicLong;

import sasc.android.smartcard.MainApplication;

/**
 * Stand-in for a device: the phone's NFC controller, not the real thing. enableAdapter gives the
 * phone an NFC adapter that is switched on (before MainApplication.onCreate asks for it: the first
 * answer is cached); tagIntent is the intent the system delivers when a card enters the field, an
 * ISO-DEP tag whose exchanges go to the card (ShadowCardIsoDep).
 */
public final class NfcStandIn {

    private static final AtomicLong COOKIE = new AtomicLong();

    /** The app's Application with NFC present and on, for @Config(application = ...). */
    public static class NfcApplication extends MainApplication {
        @Override
        public void onCreate() {
            enableAdapter(this);
            super.onCreate();
        }
    }

    private NfcStandIn() {
    }

    /** Adds the NFC feature, switches the adapter on and forgets earlier tags. */
    public static void enableAdapter(Application app) {
        ShadowCardIsoDep.reset();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** ACTION_TECH_DISCOVERED with EXTRA_TAG: an ISO-DEP tag showing the card's UID and historical bytes. */
    public static Intent tagIntent(EmvCardStandIn card) {
        long cookie = COOKIE.incrementAndGet();
        ShadowCardIsoDep.put(cookie, card);
        Bundle extras = new Bundle();
        extras.putByteArray(IsoDep.EXTRA_HIST_BYTES, card.getHistoricalBytes());
        extras.putByteArray(IsoDep.EXTRA_HI_LAYER_RESP, null);
        Tag tag = Tag.createMockTag(card.getId(), new int[]{TagTechnology.ISO_DEP}, new Bundle[]{extras}, cookie);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, card.getId());
        return intent;
    }
}
