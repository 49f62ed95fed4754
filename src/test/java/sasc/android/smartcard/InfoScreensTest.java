/*
 * Drives the app's information screens from MainActivity's options menu. Each test launches the
 * main screen, taps a menu entry and checks that the tap asked for the expected activity. It then
 * builds that activity from the captured intent and inspects its views. The help table's link
 * span, the About version and feedback mail, the readers list compared against the service's
 * terminal manager, and the diagnostics text are each matched against exact strings.
 */
package sasc.android.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import sasc.android.smartcard.activities.AboutActivity;
import sasc.android.smartcard.activities.DiagnosticsActivity;
import sasc.android.smartcard.activities.HelpActivity;
import sasc.android.smartcard.activities.ReadersListActivity;

/** Help, About, the readers list and diagnostics. */
public class InfoScreensTest extends AppTestBase {

    /**
     * Fails with ClassCastException when the view with that id is not a TextView, and with
     * NullPointerException when none is found under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the menu entry and opens the screen the tap started, which must be the given one. */
    private <T extends Activity> T open(MainActivity activity, int menuId, Class<T> screen) {
        tapMenu(menuId);
        // Robolectric only records the start request, so the next started intent is popped from
        // the shadow; if the tap started nothing, started is null and the following check fails.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() runs the screen through create, start and resume with the captured intent, so
        // its layout exists before the caller looks up views.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void helpRowsLinkTheirSites() {
        MainActivity activity = launch();
        HelpActivity help = open(activity, R.id.menu_help, HelpActivity.class);
        TableLayout table = (TableLayout) help.findViewById(R.id.supported_readers_table);
        TableRow row = (TableRow) table.getChildAt(0);
        // The second cell of the first row holds the linked text, so its text is a Spanned
        // carrying URLSpan markup.
        Spanned cell = (Spanned) ((TextView) row.getChildAt(1)).getText();
        URLSpan[] links = cell.getSpans(0, cell.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://developer.android.com/guide/topics/connectivity/nfc", links[0].getURL());
        // The span must cover exactly the visible words, not merely exist somewhere in the cell.
        assertEquals("Android NFC", cell.subSequence(cell.getSpanStart(links[0]), cell.getSpanEnd(links[0])).toString());
    }

    @Test
    public void aboutShowsVersionAndOffersFeedbackMail() {
        MainActivity activity = launch();
        AboutActivity about = open(activity, R.id.menu_about, AboutActivity.class);
        // The version line ends in a newline, and the same text opens the feedback mail body
        // checked below.
        assertEquals("Version: 1.0\n", text(about.getWindow().getDecorView(), R.id.about_version_view));

        about.findViewById(R.id.about_feedback_view).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual mail intent in its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(activity.getString(R.string.app_name) + " feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Version: 1.0\nAndroid: "));
    }

    @Test
    public void readersListShowsTheTerminals() throws Exception {
        MainActivity activity = launch();
        ReadersListActivity readers = open(activity, R.id.menu_readers, ReadersListActivity.class);
        ListView list = (ListView) readers.findViewById(R.id.readersListView);
        assertTrue(list.getAdapter().getCount() >= 1);
        View row = list.getAdapter().getView(0, null, list);
        // The first row must name the first terminal of the static terminal manager, so the
        // adapter keeps that manager's order.
        assertEquals(CardReaderService.terminalManager.getCardTerminals().list().get(0).getName(),
                text(row, R.id.terminalNameTextView));
        assertEquals("Card not present", text(row, R.id.cardPresentTextView));
    }

    @Test
    public void diagnosticsShowItsText() {
        MainActivity activity = launch();
        DiagnosticsActivity diagnostics = open(activity, R.id.menu_diagnostics, DiagnosticsActivity.class);
        assertEquals("Diagnostics for this application\n\nqwerty",
                text(diagnostics.getWindow().getDecorView(), R.id.diagnostics_text_view));
    }
}
