/*
 * The permission result is sent from inside requestPermission or answer, on the calling thread,
 * rather than later from the system.
 */
package sasc.android.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for a device: the system's USB permission dialog, not the real thing. The stock shadow
 * drops requestPermission; here the request is kept until the user's answer is given
 * (UsbCcidReaderStandIn.answerPermission), which then goes to the request's PendingIntent with
 * EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, as the system sends it.
 */
@Implements(UsbManager.class)
public class ShadowUsbHost extends ShadowUsbManager {

    /** Open requests by device name; UsbCcidReaderStandIn.reset() clears it. */
    private static final Map<String, PendingIntent> REQUESTS = new ConcurrentHashMap<String, PendingIntent>();
    /** Answers given before the app asked, by device name. */
    private static final Map<String, Boolean> ANSWERS = new ConcurrentHashMap<String, Boolean>();

    static void clear() {
        REQUESTS.clear();
        ANSWERS.clear();
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        if (hasPermission(device)) {
            UsbCcidReaderStandIn.sendPermissionResult(device, pendingIntent, true);
            return;
        }
        Boolean answer = ANSWERS.remove(device.getDeviceName());
        if (answer != null) {
            UsbCcidReaderStandIn.sendPermissionResult(device, pendingIntent, answer);
        } else {
            REQUESTS.put(device.getDeviceName(), pendingIntent);
        }
    }

    /** The user's answer: to the open request, or kept for the next one. */
    static void answer(UsbDevice device, boolean grant) {
        PendingIntent request = REQUESTS.remove(device.getDeviceName());
        if (request != null) {
            UsbCcidReaderStandIn.sendPermissionResult(device, request, grant);
        } else {
            ANSWERS.put(device.getDeviceName(), grant);
        }
    }
}
