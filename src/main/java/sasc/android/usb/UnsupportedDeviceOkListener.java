/*
 * Handles OK on the unsupported-device dialog: it clears the device info's unsupported-pending
 * flag, which acknowledges the warning, and then dismisses the dialog.
 */
package sasc.android.usb;

import android.content.DialogInterface;

final class UnsupportedDeviceOkListener implements DialogInterface.OnClickListener {
  
  final UnsupportedDeviceDialog outer; 
  
  private final UsbDeviceInfo deviceInfo;
  
  UnsupportedDeviceOkListener(UnsupportedDeviceDialog outer, UsbDeviceInfo deviceInfo) {
    this.outer = outer;
    this.deviceInfo = deviceInfo;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    deviceInfo.setUnsupportedPending(false);
    dialog.dismiss();
  }
}
