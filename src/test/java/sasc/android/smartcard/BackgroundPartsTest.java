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
 * Cloud message (16), the SmartcardIO service (17), the licence check (18), crash-report data (19),
 * hardware broadcasts (21).
 */
public class BackgroundPartsTest extends AppTestBase {

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidEMV")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cloudMessageNotifiesAndShowsInLog() {
        MainActivity activity = launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");

        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
        idle(100);
        assertNull(shadowOf(nm).getNotification(R.string.gcm_intent_service_started));
        assertFalse(activity.getLogText().contains("GCM message"));

        Robolectric.buildIntentService(GCMIntentService.class, message.putExtra("notification", "Hello")).create().handleIntent();
        idle(100);
        Notification n = shadowOf(nm).getNotification(R.string.gcm_intent_service_started);
        assertEquals("Message from the cloud", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello1", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(activity.getLogText().contains("GCM message: Hello\n"));
    }

    @Test
    public void smartcardIoServiceAnswersVersionAndCountsStarts() throws Exception {
        Intent bind = new Intent("sasc.android.smartcardio.IRemoteSmartcardioService");
        ServiceController<SmartcardIOService> controller = Robolectric.buildService(SmartcardIOService.class, bind).create();
        IBinder binder = controller.get().onBind(bind);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("sasc.android.smartcardio.IRemoteSmartcardioService");
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(Process.myPid(), reply.readInt());

        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int start = 1; start <= 2; start++) {
            controller.startCommand(0, start);
            String expected = "Requests: " + start;
            long end = System.currentTimeMillis() + 5000;
            Notification n;
            do {
                idle(50);
                n = shadowOf(nm).getNotification(R.string.smartcardio_backend_service_started);
            } while ((n == null || !expected.equals(n.extras.getString(Notification.EXTRA_TEXT)))
                    && System.currentTimeMillis() < end);
            assertEquals(expected, n.extras.getString(Notification.EXTRA_TEXT));
        }
        controller.destroy();
        assertNull(shadowOf(nm).getNotification(R.string.smartcardio_backend_service_started));
    }

    @Test
    public void startRefusedLicenceIsLoggedAndCrashDataPutAndHardwareLogged() {
        MainActivity activity = launch();
        assertTrue(logged("LVL.dontAllow(NOT_LICENSED)"));
        assertFalse(activity.isFinishing());

        assertEquals("true", ACRA.getErrorReporter().getCustomData("appCleanShutdownLast"));
        assertEquals("1", ACRA.getErrorReporter().getCustomData("numPreviousAppLaunch"));
        assertEquals("true", ACRA.getErrorReporter().getCustomData("newInstance"));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle(100);
        assertTrue(logged("HDR.onReceive intent: Intent { act=android.hardware.usb.action.USB_DEVICE_DETACHED"));
    }
}
