/*
 * Handles the answer to a USB permission request. It unregisters itself on the first broadcast and
 * clears the device's pending flag. On a grant, it marks a known device ready for the scanner or
 * passes an unknown device to the controller; a denial goes to the callback.
 */
package sasc.android.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import sasc.android.smartcard.DebugLog;

/* BroadcastReceiver for USB permission dialog */
final class UsbPermissionReceiver extends BroadcastReceiver {
	final UsbControllerImpl controller;
	private final UsbPermissionCallback callback;

	public UsbPermissionReceiver(final UsbControllerImpl controller, final UsbPermissionCallback callback) {
		this.controller = controller;
		this.callback = callback;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// Unregistered on any broadcast, before the action is checked, so each receiver handles
		// only one answer.
		controller.context.unregisterReceiver(this);
		if (intent.getAction().equals("sasc.android.smartcard.USB")) {
			final android.hardware.usb.UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			final UsbDeviceInfo deviceWrapper = (UsbDeviceInfo) controller.devicesByDevice.get(device);
			if (deviceWrapper != null) {
				// The permission-pending flag is cleared before the grant is checked, for both grant and
				// denial.
				deviceWrapper.setPermissionPending(false);
			}
			if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				// Called even when the intent carries no device.
				callback.onPermissionDenied(device);
			} else {
				if (device != null) {
					DebugLog.logUsb("Permission granted on USB dev " + controller.describeDevice(device));
					if (deviceWrapper != null) {
						deviceWrapper.markReady();
					} else {
						controller.onDeviceFound(device);
					}
				} else {
					DebugLog.logUsb("USB device not present anymore!");
				}
			}
		}
	}
}
