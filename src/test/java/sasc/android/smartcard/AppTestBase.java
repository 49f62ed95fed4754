package sasc.android.smartcard;


import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import sasc.android.stubs.EmvCardStandIn;
import sasc.android.stubs.AppHost;
import sasc.android.stubs.NfcStandIn;

/** The app started as the system starts it: NFC on, MainActivity bound to the card reader service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcStandIn.NfcApplication.class)
public abstract class AppTestBase {

    Application app;
    ServiceController<CardReaderService> service;
    ActivityController<MainActivity> main;

    MainActivity launch() {
        app = RuntimeEnvironment.getApplication();
        service = AppHost.install();
        // setup runs the activity through create, start and resume; the 200 ms idle then lets the
        // work it posts begin.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle(200);
        return main.get();
    }

    /** Runs the main looper for a while so posted work and the scan thread go on. */
    static void idle(long millis) {
        AppHost.idle(millis);
    }

    /** An intent for the running (singleTop) MainActivity, as the system delivers it. */
    void deliver(Intent intent) {
        // newIntent is called between pause and resume, so onNewIntent reaches the activity while
        // it is paused, as for a resumed singleTop activity.
        main.pause().newIntent(intent).resume();
    }

    /** Holds an NFC card to the phone and waits until its dump is written; returns the dump folder. */
    File readCard() {
        File dumps = app.getDir("dumps", Context.MODE_PRIVATE);
        // The folders are counted first, so a dump left from before does not end the wait.
        int before = dumps.list().length;
        deliver(NfcStandIn.tagIntent(new EmvCardStandIn()));
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle(100);
            // A new folder counts only once log.txt exists; 500 ms more of looper time runs before
            // the folder is returned.
            if (dumps.list().length > before && new File(newest(dumps), "log.txt").exists()) {
                idle(500);
                return newest(dumps);
            }
        }
        throw new AssertionError("no dump written");
    }

    /**
     * Names are compared as strings; dump folders start with a zero-padded date and time, so the
     * greatest name is the newest. With no folders the result is null.
     */
    static File newest(File dumps) {
        File newest = null;
        for (File d : dumps.listFiles()) {
            if (newest == null || d.getName().compareTo(newest.getName()) > 0) {
                newest = d;
            }
        }
        return newest;
    }

    /** The options menu the window shows (built through ActionBarSherlock). */
    Menu optionsMenu() {
        // Reflection calls the window's getPanelState(FEATURE_OPTIONS_PANEL, false) and reads the
        // panel's menu field, so it depends on those framework-internal names.
        Object panel = ReflectionHelpers.callInstanceMethod(main.get().getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Taps an options menu entry; returns the entry. */
    MenuItem tapMenu(int id) {
        MenuItem item = optionsMenu().findItem(id);
        optionsMenu().performIdentifierAction(id, 0);
        idle(100);
        return item;
    }

    @After
    public void stopApp() {
        if (main != null) {
            // The activity is torn down before the service. setRunning(false) clears the static
            // flag, which would otherwise carry over into the next test.
            main.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        CardReaderService.setRunning(false);
    }
}
