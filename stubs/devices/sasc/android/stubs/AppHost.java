package sasc.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import sasc.android.smartcard.CardReaderService;
import sasc.android.smartcard.MainActivity;
import sasc.android.smartcard.MainApplication;
import sasc.android.smartcard.activities.SplashScreenActivity;

/**
 * Stand-in for the Android host: Robolectric plays the device. It boots the app from its launcher
 * activity, lets the splash pass to MainActivity, binds the card reader service as the system would,
 * and prints what the screen shows. Run it with the README's start command:
 * -Dcard=nfc|usb|bluetooth plugs in that reader kind's stand-in card first, -Dshot=FILE writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppHost.HostApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    /** The app's own Application on a phone that has the -Dcard reader kind (switched on before the app starts). */
    public static class HostApplication extends MainApplication {
        @Override
        public void onCreate() {
            String card = System.getProperty("card", "");
            if ("nfc".equals(card)) {
                NfcStandIn.enableAdapter(this);
            } else if ("usb".equals(card)) {
                shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
            } else if ("bluetooth".equals(card)) {
                shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
            }
            super.onCreate();
        }
    }

    /** Ends the card reader service as the system does when the app goes, so its threads do not outlive a test. */
    public static void shutDown(MainActivity main) {
        CardReaderService service = org.robolectric.util.ReflectionHelpers.getField(main, "cardReaderService");
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Idles until the screen shows the text (at most 20 s) and returns the screen. */
    public static String awaitScreen(Activity activity, String text) {
        long end = System.currentTimeMillis() + 20000;
        String screen = describeScreen(activity);
        while (!screen.contains(text) && System.currentTimeMillis() < end) {
            idle(100);
            screen = describeScreen(activity);
        }
        return screen;
    }

    /** Runs the main looper for the given time, in small steps, so posted work and other threads go on. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The installed app as the system holds it: signed (Robolectric's package has no signing info),
     * its card reader service created, and its binder handed to whoever binds the service.
     */
    public static ServiceController<CardReaderService> install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
        Intent serviceIntent = new Intent(app, CardReaderService.class);
        ServiceController<CardReaderService> service = Robolectric.buildService(CardReaderService.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CardReaderService.class), service.get().onBind(serviceIntent));
        return service;
    }

    /** Starts the launcher activity, waits out the splash and returns the MainActivity it opens. */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        install();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        System.out.println("== " + splash.getClass().getSimpleName());
        System.out.print(describeViews(splash.getWindow().getDecorView(), "  "));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException("the splash did not start MainActivity");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        idle(300);
        return main;
    }

    /** The activity, its action-bar tabs with each page's text, open dialogs and posted notifications. */
    public static String describeScreen(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            ActionBar bar = main.getSupportActionBar();
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)
                    main.findViewById(sasc.android.smartcard.R.id.viewpager);
            for (int i = 0; i < bar.getTabCount(); i++) {
                sb.append("[tab ").append(bar.getTabAt(i).getText())
                        .append(i == bar.getSelectedNavigationIndex() ? "] (selected)\n" : "]\n");
                if (i < pager.getChildCount()) {
                    sb.append(describeViews(pager.getChildAt(i), "  "));
                }
            }
        } else {
            sb.append(describeViews(activity.getWindow().getDecorView(), "  "));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                sb.append("[dialog]\n").append(describeViews(dialog.getWindow().getDecorView(), "  "));
            }
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            sb.append("[notification] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    /** Every shown text below a view, one line each, indented. */
    public static String describeViews(View view, String indent) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(indent).append(((TextView) view).getText().toString().trim().replace("\n", "\n" + indent)).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(describeViews(group.getChildAt(i), indent));
            }
        }
        return sb.toString();
    }

    /** The newest dump folder, or null. */
    public static File newestDump(Context context) {
        File[] dumps = context.getDir("dumps", Context.MODE_PRIVATE).listFiles();
        File newest = null;
        for (File d : dumps == null ? new File[0] : dumps) {
            if (newest == null || d.lastModified() >= newest.lastModified()) {
                newest = d;
            }
        }
        return newest;
    }

    @Test
    public void start() throws Exception {
        String card = System.getProperty("card", "");
        EmvCardStandIn emvCard = new EmvCardStandIn();
        OmniKey2061StandIn bluetoothReader = "bluetooth".equals(card)
                ? OmniKey2061StandIn.pairAndEnable(RuntimeEnvironment.getApplication()) : null;
        MainActivity main = launch();
        if ("nfc".equals(card)) {
            main.onNewIntent(NfcStandIn.tagIntent(emvCard));
        } else if ("usb".equals(card)) {
            UsbCcidReaderStandIn reader = UsbCcidReaderStandIn.plugIn(main, true);
            idle(2000); // the reader is set up before the card goes in
            reader.insert(emvCard);
        } else if (bluetoothReader != null) {
            idle(2000); // the reader is found and connected before the card goes in
            bluetoothReader.insert(emvCard);
        }
        File dump = null;
        long end = System.currentTimeMillis() + (card.isEmpty() ? 1000 : 30000);
        while (System.currentTimeMillis() < end) {
            idle(100);
            dump = newestDump(main);
            if (dump != null && new File(dump, "log.txt").exists()) {
                break;
            }
        }
        idle(500);
        System.out.print(describeScreen(main));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                System.out.print("[dialog shown, now closed]\n" + describeViews(dialog.getWindow().getDecorView(), "  "));
            }
        }
        if (dump != null) {
            for (String name : new String[] {"info.txt", "brief.txt", "detailed.txt", "log.txt"}) {
                System.out.println("== " + dump.getName() + "/" + name);
                System.out.println(new String(Files.readAllBytes(new File(dump, name).toPath()), StandardCharsets.UTF_8));
            }
        }
        String shot = System.getProperty("shot");
        if (shot != null && !shot.isEmpty()) {
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Both page switches of a read can run in one looper pass here, with no display frame
            // between them to animate the first: show the current page, as a display would.
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)
                    main.findViewById(sasc.android.smartcard.R.id.viewpager);
            pager.scrollTo(pager.getCurrentItem() * pager.getWidth(), 0);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + shot);
        }
    }
}
