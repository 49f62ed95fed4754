package sasc.android.usb;

import android.content.DialogInterface;

final class UnsupportedDeviceOkListener implements DialogInterface.OnClickListener {
  
  final UnsupportedDeviceDialog outer; 
  
  private final UsbDeviceInfo deviceState;
  
  UnsupportedDeviceOkListener(UnsupportedDeviceDialog outer, UsbDeviceInfo deviceState) {
    this.outer = outer;
    this.deviceState = deviceState;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // OK clears the unsupported-pending flag; Cancel leaves it set.
    deviceState.setUnsupportedPending(false);
    dialog.dismiss();
  }
}
