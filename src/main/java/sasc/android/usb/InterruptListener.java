/*
 * Runs on its own thread for one opened reader and polls the interrupt IN endpoint with bounded
 * reads, so an interrupt or the controller's disabled flag stops it within about a second.
 * Slot-change messages go into the terminal's present and changed flags before
 * controller.notifyStateChanged wakes the listeners.
 */
package sasc.android.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcardio.CcidTerminal;
import sasc.util.ByteUtil;

/**
 * Reads the reader's interrupt IN pipe until its thread is interrupted, the controller is
 * disabled or the pipe fails. RDR_to_PC_NotifySlotChange (0x50) updates the terminal's card flags
 * and wakes the state listeners; RDR_to_PC_HardwareError (0x51) is logged.
 */
final class InterruptListener implements Runnable {
	/**
	 * Milliseconds per read; also the bound that tells a timeout from a dead pipe.
	 */
	private static final int READ_TIMEOUT = 1000;

	private final UsbControllerImpl controller;
	private final DeviceState deviceState;
	private final UsbEndpoint endpoint;
	private final UsbDeviceConnection connection;

	InterruptListener(final UsbControllerImpl controller, final DeviceState deviceState, final UsbEndpoint endpoint) {
		this.controller = controller;
		this.deviceState = deviceState;
		this.endpoint = endpoint;
		// Taken now: closeDevice clears the wrapper's connection before it stops this thread.
		this.connection = deviceState.getDeviceWrapper().connection;
	}

	@Override
	public final void run() {
		final CcidTerminal terminal = deviceState.getCcidReader();
		// At least 4 bytes so a HardwareError's code at index 3 fits even with a smaller max
		// packet size.
		final byte[] buffer = new byte[Math.max(endpoint.getMaxPacketSize(), 4)];

		while (!Thread.currentThread().isInterrupted() && !controller.disabled.get()) {
			// A finite timeout lets the loop notice the interrupt while the reader stays silent.
			final long t1 = System.currentTimeMillis();
			final int read = connection.bulkTransfer(endpoint, buffer, buffer.length, READ_TIMEOUT);
			if (read < 0) {
				// A failure before the timeout ran out means the pipe is gone (closed or detached).
				if (System.currentTimeMillis() - t1 < READ_TIMEOUT && !Thread.currentThread().isInterrupted()) {
					DebugLog.logUsb("Interrupt pipe failed: " + read);
					break;
				}
				continue;
			}
			// Both known messages need the type and the slot byte.
			if (read < 2) {
				continue;
			}
			DebugLog.logUsb("Interrupt message: " + ByteUtil.toHex(buffer, 0, read));
			switch (buffer[0]) {
			case 0x50: {
				// bmSlotICCState holds two bits per slot; this terminal is slot 0: bit 0 card
				// present, bit 1 changed since the last notification.
				final boolean present = (buffer[1] & 0x01) != 0;
				final boolean changed = (buffer[1] & 0x02) != 0;
				terminal.setCardPresent(present);
				if (changed) {
					terminal.setCardChanged(true);
				}
				if (present) {
					terminal.onCardPresent();
				}
				DebugLog.logUsb("NotifySlotChange: " + (present ? "Card present" : "Card NOT present") + (changed ? " (changed)" : ""));
				// Called on every NotifySlotChange, even when the changed bit is clear.
				controller.notifyStateChanged();
				break;
			}
			case 0x51:
				// The slot byte prints signed, and the error code appears only when all four bytes
				// arrived.
				DebugLog.logUsb("HardwareError: slot " + buffer[1] + (read >= 4 ? " code 0x" + ByteUtil.toHex(buffer[3]) : ""));
				break;
			default:
				DebugLog.logUsb("Unknown interrupt message type 0x" + ByteUtil.toHex(buffer[0]));
				break;
			}
		}
		DebugLog.logUsb("Interrupt listener stopped for " + terminal.getName());
	}
}
