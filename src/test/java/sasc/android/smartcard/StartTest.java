/*
 * Starts the app through its launcher path and checks the first screens. The splash must lead to
 * MainActivity with three tabs and Brief selected, and the warning about missing readers must
 * appear. When its setting is off, the splash must forward to MainActivity at once and finish.
 */
package sasc.android.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sasc.android.smartcard.activities.SplashScreenActivity;
import sasc.android.stubs.AppHost;

/** Start: the launcher's splash opens MainActivity with its tabs; a phone without readers is warned. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MainActivity main;

    @After
    public void stopApp() {
        if (main != null) {
            AppHost.shutDown(main);
        }
    }

    @Test
    public void splashOpensMainWithTabsAndWarnsWithoutReaders() {
        main = AppHost.launch();
        String screen = AppHost.describeScreen(main);
        assertTrue(screen, screen.contains("[tab Brief] (selected)\n") && screen.contains("[tab Detailed]\n")
                && screen.contains("[tab Log]\n"));
        assertTrue(screen, screen.contains("Neither NFC, Bluetooth nor USB host mode is available on this device."));
    }

    @Test
    public void noSplashWhenSettingIsOff() {
        // Committed before the splash is built, so its start-up check sees the setting off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_splashscreen", false).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
