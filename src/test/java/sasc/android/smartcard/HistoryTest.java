/*
 * Covers the history list, the dump screen and deleting dumps, using dump folders written straight
 * into the app's private dumps directory. Each folder holds info.txt with date, ATR and success
 * flag on three lines, plus brief, detailed and log files. The first test goes from the main menu
 * to the history list, opens a dump, deletes one and then all. The others cover an empty info.txt
 * and a dump screen opened without an id.
 */
package sasc.android.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import sasc.android.smartcard.activities.HistoryActivity;
import sasc.android.smartcard.activities.ShowDumpActivity;

/** History and the dump screen. */
public class HistoryTest extends AppTestBase {

    /**
     * Writes a complete dump folder. The HistoryTest dump helper writes info.txt as date, ATR and
     * success flag, each followed by a newline.
     */
    private static void dump(File dumps, String id, String date, String atr, boolean ok) throws IOException {
        File dir = new File(dumps, id);
        dir.mkdirs();
        write(new File(dir, "info.txt"), date + "\n" + atr + "\n" + ok + "\n");
        write(new File(dir, "brief.txt"), "brief of " + id + "\n");
        write(new File(dir, "detailed.txt"), "detailed of " + id + "\n");
        write(new File(dir, "log.txt"), "log of " + id + "\n");
    }

    private static void write(File f, String text) throws IOException {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsOpensAndDeletesDumps() throws Exception {
        MainActivity activity = launch();
        File dumps = activity.getDir("dumps", Context.MODE_PRIVATE);
        // The folders are written out of order, so the list order must come from sorting, not from
        // creation.
        dump(dumps, "2024_01_01_100000_000_1", "2024-01-01 10:00:00.000", "3B 01", true);
        dump(dumps, "2024_01_03_100000_000_3", "2024-01-03 10:00:00.000", "3B 03", true);
        dump(dumps, "2024_01_02_100000_000_2", "2024-01-02 10:00:00.000", "3B 02", false);

        tapMenu(R.id.menu_history);
        Intent open = shadowOf(activity).getNextStartedActivity();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().visible().get();
        idle(100);
        ListView list = (ListView) history.findViewById(R.id.historyListView);

        // newest first; the failed read is marked
        assertEquals(3, list.getAdapter().getCount());
        String[] dates = {"2024-01-03 10:00:00.000", "2024-01-02 10:00:00.000", "2024-01-01 10:00:00.000"};
        // Only the second row, the read written with a false flag, shows "Error".
        String[] errors = {"", "Error", ""};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(dates[i], text(row, R.id.dumpDateTextView));
            assertEquals(errors[i], text(row, R.id.dumpErrorTextView));
        }

        // tap opens the dump: brief, detailed and log, separated
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent show = shadowOf(history).getNextStartedActivity();
        assertEquals("2024_01_02_100000_000_2", show.getStringExtra("dumpid"));
        ShowDumpActivity dump = Robolectric.buildActivity(ShowDumpActivity.class, show).setup().get();
        String shown = ((TextView) dump.findViewById(R.id.dump_text_view)).getText().toString();
        // The dump screen shows brief, detailed and log in that order; each of the first two is
        // followed by a line of dashes and an empty line.
        assertTrue(shown, shown.matches("(?s)brief of \\S+_2\\n-+\\n\\ndetailed of \\S+_2\\n-+\\n\\nlog of \\S+_2\\n"));

        // long press -> Delete removes that dump only
        list.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        idle(100);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(!new File(dumps, "2024_01_03_100000_000_3").exists());
        // Both the list and the directory lose exactly that one folder.
        assertEquals(2, dumps.list().length);

        // Delete All
        assertTrue(shadowOf(history).clickMenuItem(112));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, dumps.list().length);
    }

    @Test
    public void emptyInfoFileKeepsTheFolderName() throws Exception {
        MainActivity activity = launch();
        File dumps = activity.getDir("dumps", Context.MODE_PRIVATE);
        dump(dumps, "2024_01_01_100000_000_1", "2024-01-01 10:00:00.000", "3B 01", true);
        dump(dumps, "2024_01_02_100000_000_2", "", "", false);
        // info.txt is emptied, so the row shows the folder name with underscores turned into
        // dashes; that row still sorts first, because its folder name is the greatest.
        write(new File(dumps, "2024_01_02_100000_000_2/info.txt"), "");

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.historyListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2024-01-02-100000-000-2", text(list.getAdapter().getView(0, null, list), R.id.dumpDateTextView));
    }

    @Test
    public void dumpScreenWithoutIdIsEmpty() {
        // Without a dumpid extra the screen's text stays empty.
        ShowDumpActivity dump = Robolectric.buildActivity(ShowDumpActivity.class).setup().get();
        assertEquals("", ((TextView) dump.findViewById(R.id.dump_text_view)).getText().toString());
    }
}
