/*
 * Called by UsbPermissionReceiver when USB access to a device is refused.
 */
package sasc.android.usb;

interface UsbPermissionCallback {

    void onPermissionDenied(android.hardware.usb.UsbDevice device);

}
