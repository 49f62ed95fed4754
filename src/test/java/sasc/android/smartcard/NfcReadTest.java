package sasc.android.smartcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminals;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import sasc.android.stubs.EmvCardStandIn;
import sasc.android.stubs.NfcStandIn;

/** A card held to the phone: the tag reaches MainActivity, the service's scan thread reads it. */
public class NfcReadTest extends AppTestBase {

    /** Delivers the tag and waits for the read's notification; returns its dump folder dumps/<date>_n. */
    private File read(EmvCardStandIn card, int n, String title) {
        // The tag intent goes to MainActivity as a new intent; the read then runs on the service's
        // scan thread, so it cannot be awaited directly.
        main.newIntent(NfcStandIn.tagIntent(card));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 20 seconds of wall time, idling the main looper 100 ms per pass, until
        // the first posted notification carries the expected title.
        long end = System.currentTimeMillis() + 20000;
        List<Notification> posted;
        do {
            idle(100);
            posted = shadowOf(nm).getAllNotifications();
        } while ((posted.isEmpty() || !title.equals(posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)))
                && System.currentTimeMillis() < end);
        idle(200);
        // Folders are matched by the suffix _n; within one test reads are numbered 1 to 5, so _1
        // never also matches _11.
        File[] dumps = app.getDir("dumps", Context.MODE_PRIVATE).listFiles((d, name) -> name.endsWith("_" + n));
        assertEquals(title, 1, dumps.length);
        for (String name : new String[]{"info.txt", "brief.txt", "detailed.txt", "log.txt"}) {
            assertTrue(name, new File(dumps[0], name).exists());
        }
        return dumps[0];
    }

    private static String text(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void readsTagsAndTornTag() throws Exception {
        MainActivity activity = launch();

        File dump = read(new EmvCardStandIn(), 1, "Card Read #1");
        String brief = activity.briefFragment.getBriefText();
        assertTrue(brief, brief.contains("3B 8C 80 01 45 4D 56 2D 53 54 41 4E 44 2D 49 4E")
                && brief.contains("Possible match:\nISO 14443-4 contactless card (ATR made from its historical bytes)\n"));
        assertTrue(brief, brief.contains("AID: A0 00 00 00 03 10 10\nName :Stand-in Debit (STAND-IN DEBIT)\n"
                + "Cardholder Name: CARDHOLDER/STAND-IN\nPAN: ************7899"));
        assertTrue(brief, brief.contains("F0 53 54 41 4E 44 2D 49 4E"));
        assertTrue(activity.detailedFragment.getStatus().contains("5A Application Primary Account Number (PAN): 40 00 00 12"));
        // The last word of info.txt is true after a good read and false after the torn read below.
        assertTrue(text(dump, "info.txt").trim().endsWith("true"));
        assertTrue(text(dump, "detailed.txt").contains("AID: A0 00 00 00 03 10 10 (Visa Credit or Debit)"));
        // the Log tab at log_level INFO: the steps, not the commands; at DEBUG also the commands
        assertTrue(activity.getLogText().contains("Reading SFI 2 record 1"));
        assertFalse(activity.getLogText().contains("--> 00 B2"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("log_level", "DEBUG").commit();
        read(new EmvCardStandIn(), 2, "Card Read #2");
        // At DEBUG the READ RECORD command is logged: P1 01 is record 1 and P2 14 is SFI 2 shifted
        // left three bits plus 4, matching the logged step.
        assertTrue(activity.getLogText().contains("--> 00 B2 01 14 00"));

        EmvCardStandIn torn = new EmvCardStandIn();
        // Tearing at READ RECORD fails the read: the notification title changes, info.txt ends in
        // false and a Card tear dialog shows.
        torn.setTearAtReadRecord(true);
        dump = read(torn, 3, "Failed to read card");
        assertTrue(text(dump, "info.txt").trim().endsWith("false"));
        assertEquals("Card tear", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        read(EmvCardStandIn.withoutEmvApplication(), 4, "Card Read #4");
        assertTrue(activity.briefFragment.getBriefText().contains("No EMV applications found"));
        read(EmvCardStandIn.yubikeyNeo(), 5, "Card Read #5");
        assertTrue(activity.getLogText().contains("Found Yubikey NEO ATR"));
    }

    @Test
    public void waitForChangeWithoutTimeoutWaitsForTheTag() throws Exception {
        launch();
        CardTerminals terminals = CardReaderService.terminalManager.getCardTerminals();
        // A 10 ms wait clears any change left pending from setup, so the later wait starts fresh.
        terminals.waitForChange(10); // takes any change remembered before this test
        AtomicBoolean changed = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            try {
                // A timeout of 0 waits without limit, so the thread must stay alive until the tag
                // arrives.
                changed.set(terminals.waitForChange(0));
            } catch (CardException e) {
                throw new AssertionError(e);
            }
        });
        waiter.start();
        waiter.join(300);
        assertTrue("returned with no change", waiter.isAlive());
        read(new EmvCardStandIn(), 1, "Card Read #1");
        waiter.join(5000);
        assertTrue(changed.get());
    }
}
