package sasc.android.usb;

import sasc.android.smartcardio.CcidTerminal;

/**
 * Pairs a UsbDeviceInfo with its terminal. The scanner fills in the endpoint count and the
 * interrupt thread once an interface is claimed.
 */
final class DeviceState {
	private UsbDeviceInfo deviceWrapper;
	private CcidTerminal ccidReader;
	private Thread thread;
	private int endpointCount;

	public DeviceState(final UsbDeviceInfo deviceWrapper, final CcidTerminal ccidReader) {
		this.deviceWrapper = deviceWrapper;
		this.ccidReader = ccidReader;
	}

	public final UsbDeviceInfo getDeviceWrapper() {
		return deviceWrapper;
	}

	public final void setEndpointCount(final int count) {
		endpointCount = count;
	}

	public final void setThread(final Thread t) {
		thread = t;
	}

	public final CcidTerminal getCcidReader() {
		return ccidReader;
	}

	public final Thread getThread() {
		return thread;
	}

	public final int getEndpointCount() {
		return endpointCount;
	}
}
