/*
 * Handles a denied USB permission by asking the controller for a readable device name, then
 * logging that message and showing it on the main activity.
 */
package sasc.android.usb;

import android.hardware.usb.UsbDevice;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcard.MainActivity;
import sasc.android.util.AndroidUtils;

final class PermissionDenialHandler implements UsbPermissionCallback {
  
  final UsbControllerImpl usbController; 
  
  PermissionDenialHandler(UsbControllerImpl usbController) {
    this.usbController = usbController;
  }
  
  @Override
  public final void onPermissionDenied(UsbDevice device) {
    String msg = "Permission denied on " + usbController.describeDevice(device);
    DebugLog.logUsb(msg);
    AndroidUtils.showMessage(MainActivity.getInstance(), msg);
  }
}
