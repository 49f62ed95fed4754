/*
 * Handles the attach and detach broadcasts that the controller registers for in enable. A detach
 * shows a toast, logs the event and closes the device in the controller; an attach logs the event
 * and passes the device to onDeviceFound. A broadcast without a device extra is ignored.
 */
package sasc.android.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcard.MainActivity;
import sasc.android.util.AndroidUtils;

final class UsbEventReceiver extends BroadcastReceiver
{
  final UsbControllerImpl usbController;

  UsbEventReceiver(UsbControllerImpl usbController) {
    this.usbController = usbController;
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();

    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
    {
      UsbDevice detachedDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      if (detachedDevice != null) {
        // The name is built before closeDevice runs, so the product name from the stored device
        // info can still be used.
        String msg = "Reader detached: " + usbController.describeDevice(detachedDevice);
        AndroidUtils.showToast(MainActivity.getInstance(), msg);
        DebugLog.logUsb(msg);

        // close listening setup for this device
        usbController.closeDevice(detachedDevice);
      }
    }

    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
    {
      UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      if (usbDevice != null) {
        // A newly attached device has no stored info yet, so describeDevice falls back to the id
        // lookup or the hex ids.
        DebugLog.logUsb("Reader attached via broadcast: " + usbController.describeDevice(usbDevice));
        usbController.onDeviceFound(usbDevice);
      }
    }
  }
}
