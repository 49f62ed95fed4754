/*
 * Exercises the app's background entry points after launch. Cloud messages arrive as broadcasts
 * whose started GCMIntentService is run by hand; the SmartcardIO service is bound and driven
 * through a raw Binder transaction and startCommand. The other checks look at the licence log,
 * ACRA custom data on first launch, and the hardware receiver's log of a USB detach. Log checks go
 * through Robolectric's ShadowLog for one tag.
 */
package sasc.android.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import sasc.android.smartcardio.SmartcardIOService;

/**
 * Cloud message, the SmartcardIO service, the licence check, crash-report data, hardware
 * broadcasts.
 */
public class BackgroundPartsTest extends AppTestBase {

    private static boolean logged(String text) {
        // Matches any message under the AndroidEMV tag that contains the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidEMV")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Sends a GCM broadcast as the framework does and runs the service its receiver started. */
    private void sendCloudBroadcast(Intent broadcast) {
        // Started services are cleared first, so getNextStartedService returns the one this
        // broadcast started. The added category is what the app's receiver filters on.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(broadcast.addCategory("sasc.android.smartcard"));
        idle(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself; handleIntent runs the service's
        // work synchronously on the test thread.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        idle(100);
    }

    @Test
    public void cloudMessageNotifiesAndShowsInLog() {
        MainActivity activity = launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // A message without a notification extra produces neither a notification nor a log line.
        sendCloudBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        assertNull(shadowOf(nm).getNotification(R.string.gcm_intent_service_started));
        assertFalse(activity.getLogText().contains("GCM message"));

        sendCloudBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notification", "Hello"));
        Notification n = shadowOf(nm).getNotification(R.string.gcm_intent_service_started);
        assertEquals("Message from the cloud", n.extras.getString(Notification.EXTRA_TITLE));
        // At this point the notification text is the extra followed by "1", while the log shows
        // the message as sent.
        assertEquals("Hello1", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(activity.getLogText().contains("GCM message: Hello\n"));

        // A registration broadcast stores the id with GCMRegistrar and also copies it into the
        // crash-report data.
        sendCloudBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
        assertEquals("reg-1", com.google.android.gcm.GCMRegistrar.getRegistrationId(app));
        assertEquals("reg-1", ACRA.getErrorReporter().getCustomData("gcm_registration_id"));
    }

    @Test
    public void smartcardIoServiceAnswersVersionAndCountsStarts() throws Exception {
        Intent bind = new Intent("sasc.android.smartcardio.IRemoteSmartcardioService");
        ServiceController<SmartcardIOService> controller = Robolectric.buildService(SmartcardIOService.class, bind).create();
        IBinder binder = controller.get().onBind(bind);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The call must start with the interface token the stub checks. The reply starts with an
        // exception header, which readException consumes, then the int result.
        data.writeInterfaceToken("sasc.android.smartcardio.IRemoteSmartcardioService");
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        reply.setDataPosition(0);
        reply.readException();
        // The service answers with the process id it runs in, which under Robolectric is the
        // test's own.
        assertEquals(Process.myPid(), reply.readInt());

        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each startCommand raises the count shown in the notification: the first start shows
        // "Requests: 1" and the second "Requests: 2".
        for (int start = 1; start <= 2; start++) {
            controller.startCommand(0, start);
            String expected = "Requests: " + start;
            long end = System.currentTimeMillis() + 5000;
            Notification n;
            // Polls for up to five seconds, because the text can change after startCommand
            // returns; the assertion below then reports any mismatch.
            do {
                idle(50);
                n = shadowOf(nm).getNotification(R.string.smartcardio_backend_service_started);
            } while ((n == null || !expected.equals(n.extras.getString(Notification.EXTRA_TEXT)))
                    && System.currentTimeMillis() < end);
            assertEquals(expected, n.extras.getString(Notification.EXTRA_TEXT));
        }
        controller.destroy();
        // Destroying the service removes its notification.
        assertNull(shadowOf(nm).getNotification(R.string.smartcardio_backend_service_started));
    }

    @Test
    public void startRefusedLicenceIsLoggedAndCrashDataPutAndHardwareLogged() {
        MainActivity activity = launch();
        // The refused licence is logged, yet the activity stays open.
        assertTrue(logged("LVL.dontAllow(NOT_LICENSED)"));
        assertFalse(activity.isFinishing());

        // On a first launch the data records a clean last shutdown, one previous launch and a new
        // instance.
        assertEquals("true", ACRA.getErrorReporter().getCustomData("appCleanShutdownLast"));
        assertEquals("1", ACRA.getErrorReporter().getCustomData("numPreviousAppLaunch"));
        assertEquals("true", ACRA.getErrorReporter().getCustomData("newInstance"));

        // A USB detach broadcast reaches the hardware receiver, which logs the whole intent.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle(100);
        assertTrue(logged("HDR.onReceive intent: Intent { act=android.hardware.usb.action.USB_DEVICE_DETACHED"));
    }
}
