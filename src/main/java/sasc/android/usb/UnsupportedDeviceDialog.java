/*
 * Runnable that the controller posts to the UI thread when a CCID reader's id is not on its
 * supported list. Running it builds and shows an alert with the unsupported-device warning. OK
 * clears the device info's unsupported-pending flag and Cancel only dismisses the alert.
 */
package sasc.android.usb;

import android.app.AlertDialog;

import sasc.android.smartcard.MainActivity;
import sasc.android.smartcard.R;

final class UnsupportedDeviceDialog implements Runnable {
  
  final UsbControllerImpl usbController;
  
  private final MainActivity activity;
  private final UsbDeviceInfo deviceInfo;
  
  UnsupportedDeviceDialog(UsbControllerImpl usbController, MainActivity activity, UsbDeviceInfo deviceInfo) {
    this.usbController = usbController;
    this.activity = activity;
    this.deviceInfo = deviceInfo;
  }
  
  @Override
  public final void run() {
    // Builds and shows a dialog, so it must run on the UI thread, which is why the controller
    // posts it through runOnUiThread.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder
    .setMessage(activity.getString(R.string.warning_unsupported_device))
    .setPositiveButton("OK", new UnsupportedDeviceOkListener(this, deviceInfo))
    .setNegativeButton("Cancel", new UnsupportedDeviceCancelListener(this));
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }
  
}
