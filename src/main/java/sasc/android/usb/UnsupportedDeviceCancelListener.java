/*
 * Closes the unsupported-device dialog on Cancel and leaves the device's unsupported-pending flag
 * unchanged.
 */
package sasc.android.usb;

import android.content.DialogInterface;

final class UnsupportedDeviceCancelListener implements DialogInterface.OnClickListener {
  
  final UnsupportedDeviceDialog outer; 
  
  UnsupportedDeviceCancelListener(UnsupportedDeviceDialog outer) {
    this.outer = outer;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
