/*
 * Checks MainActivity's behaviour around a card read and around background scanning. A read must
 * leave the tabs, log, share intent and dump notification consistent with one another, and the
 * preference screen must change how the next read behaves. Starting the scanner is followed
 * through the recorded service start into the service controller: the test checks its foreground
 * notification, memory warnings and the Stop Scanner action that stops everything. Shutdown by
 * pressing back twice is also covered. Several steps pop recorded intents from shadows, so each
 * test must consume them in the order they were started.
 */
package sasc.android.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import sasc.android.smartcard.activities.SettingsActivity;
import sasc.android.smartcard.activities.ShowDumpActivity;

/** A read's dump notification, share, background scanning with memory warnings, settings, back twice. */
public class MainScreenTest extends AppTestBase {

    /** The intent the action bar's share provider hands to the chosen app. */
    private Intent sharedIntent(MainActivity activity) throws Exception {
        // Reads the share provider's private history file name, looks up ActionBarSherlock's
        // chooser model for that file by reflection and asks it for the intent it hands out.
        String file = ReflectionHelpers.getField(activity.shareActionProvider, "mShareHistoryFileName");
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Object chooser = ReflectionHelpers.callStaticMethod(model, "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, file));
        return ReflectionHelpers.callInstanceMethod(chooser, "getIntent");
    }

    @Test
    public void readOpensDumpFromNotificationSharesAndSettingsTakeEffect() throws Exception {
        MainActivity activity = launch();

        // defaults: back on the Brief tab after the read, log at INFO (no APDUs)
        File dump = readCard();
        // With switch_to_brief at its default, the read ends on page 0, the Brief tab; lines
        // starting with "--> " are logged commands, absent at the default INFO level.
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertFalse(activity.getLogText().contains("--> "));
        Intent share = sharedIntent(activity);
        assertEquals("text/plain", share.getType());
        String detailed = activity.detailedFragment.getStatus();
        assertFalse(detailed.trim().isEmpty());
        // The share text is the brief text, a blank line, then the detailed status, so the
        // non-empty check above guarantees the detailed half contributes.
        assertEquals(activity.briefFragment.getBriefText() + "\n\n" + detailed, share.getStringExtra(Intent.EXTRA_TEXT));

        // the read's notification opens its dump
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The read's notification uses id 77; its content PendingIntent is unwrapped through the
        // shadow to the intent it would start.
        Intent showDump = shadowOf(shadowOf(nm).getNotification(77).contentIntent).getSavedIntent();
        // The dumpid extra names the dump folder, so the dump view can be built from this very
        // intent.
        assertEquals(dump.getName(), showDump.getStringExtra("dumpid"));
        ShowDumpActivity shown = Robolectric.buildActivity(ShowDumpActivity.class, showDump).setup().get();
        String brief = new String(Files.readAllBytes(new File(dump, "brief.txt").toPath()), StandardCharsets.UTF_8);
        // The dump view begins with the brief.txt contents followed by a line of dashes.
        assertTrue(((TextView) shown.findViewById(R.id.dump_text_view)).getText().toString().startsWith(brief + "-----"));

        // Settings: the preference screen; stay on the Log tab, log everything
        tapMenu(R.id.menu_settings);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        for (String key : new String[] {"play_sound", "enable_notifications", "show_splashscreen", "log_buffer"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((CheckBoxPreference) settings.findPreference("switch_to_brief")).setChecked(false);
        ((ListPreference) settings.findPreference("log_level")).setValue("ALL");

        readCard();
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertTrue(activity.getLogText().contains("--> "));
    }

    @Test
    public void cancellingTheProgressDialogReachesItsListener() {
        MainActivity activity = launch();
        AtomicBoolean cancelled = new AtomicBoolean();
        activity.showProgressDialog("", "Reading card", dialog -> cancelled.set(true));
        activity.progressDialog.cancel();
        // The cancel listener runs from a message on the main looper, so the looper must be idled
        // before the flag is read.
        idle(100);
        assertTrue(cancelled.get());
    }

    @Test
    public void backgroundScanningRunsInForegroundUntilStopScanner() {
        MainActivity activity = launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        MenuItem toggle = tapMenu(R.id.menu_toggle_service);
        assertEquals(activity.getString(R.string.menu_stop_service), toggle.getTitle().toString());
        assertTrue(CardReaderService.isRunning());
        // Robolectric does not start the service itself: its start intent is popped from the
        // application's shadow and fed to the service controller with flags 0 and start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CardReaderService.class.getName(), start.getComponent().getClassName());
        service.withIntent(start).startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals("Stop Scanner", foreground.actions[0].title.toString());

        // memory warnings while scanning
        service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // Memory warnings reuse notification id 77; the text ends with the trim level, 10 being
        // the value of TRIM_MEMORY_RUNNING_LOW.
        Notification warning = shadowOf(nm).getNotification(77);
        assertEquals(activity.getString(R.string.more_memory_needed), warning.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(warning.extras.getString(Notification.EXTRA_TEXT).endsWith(": Running low (10)"));
        // Clearing first makes the next lookup of id 77 prove that onLowMemory posted its own
        // notification.
        nm.cancelAll();
        service.get().onLowMemory();
        assertEquals(activity.getString(R.string.service_stopped_due_to_memory_shortage),
                shadowOf(nm).getNotification(77).extras.getString(Notification.EXTRA_TEXT));

        // "Stop Scanner" opens the exitexitexit URI: scanning stops and the app closes
        Intent exit = shadowOf(foreground.actions[0].actionIntent).getSavedIntent();
        // Delivering the action's intent must stop the service, take it out of the foreground and
        // finish MainActivity.
        deliver(exit);
        assertFalse(CardReaderService.isRunning());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(CardReaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // no warnings once scanning has stopped
        nm.cancelAll();
        service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        service.get().onLowMemory();
        assertNull(shadowOf(nm).getNotification(77));
    }

    @Test
    public void backTwiceExits() {
        MainActivity activity = launch();
        activity.onBackPressed();
        // The first back press only warns with a toast.
        assertEquals(activity.getString(R.string.back_once_more_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The second press records a clean shutdown in the app-specific preferences; the false
        // default makes a missing flag fail the check.
        assertTrue(activity.getSharedPreferences("sasc.android.smartcard.APP_SPECIFIC_PREFS", Context.MODE_PRIVATE)
                .getBoolean("sasc.android.smartcard.APP_CLEANLY_SHUTDOWN", false));
    }
}
