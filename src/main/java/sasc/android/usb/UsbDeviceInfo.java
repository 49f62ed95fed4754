/*
 * Per-device record: the atomic flags can be tested and set from several threads without locking,
 * while connection and descriptor are plain fields filled in after construction.
 */
package sasc.android.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the controller keeps for every USB device it has seen: the connection and descriptors the
 * scanner fills in, and the flags that gate the scanner and the permission request.
 */
final class UsbDeviceInfo {
	final UsbDevice device;
	/**
	 * Null until filled in; the constructor sets only device.
	 */
	UsbDeviceConnection connection;
	DeviceDescriptor descriptor;

	/** Set once the scanner has set the device up, so it is not set up again. */
	final AtomicBoolean initialized = new AtomicBoolean(false);
	final AtomicBoolean detached = new AtomicBoolean(false);
	/** Set once the app holds the permission; the scanner opens only such devices. */
	final AtomicBoolean ready = new AtomicBoolean(false);
	/** Set while a permission request is out, so the device is not asked for twice. */
	final AtomicBoolean permissionPending = new AtomicBoolean(false);
	/** Set while the unsupported-reader warning waits for its OK. */
	final AtomicBoolean unsupportedPending = new AtomicBoolean(false);

	UsbDeviceInfo(final UsbDevice device) {
		this.device = device;
	}

	final void setPermissionPending(final boolean pending) {
		permissionPending.set(pending);
	}

	final void setUnsupportedPending(final boolean pending) {
		unsupportedPending.set(pending);
	}

	/**
	 * The permission is held: the next scanner pass opens and sets up the device.
	 */
	final void markReady() {
		// Only sets the flag; opening the device is up to the scanner.
		ready.set(true);
	}
}
