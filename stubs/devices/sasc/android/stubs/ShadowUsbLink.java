/*
 * Timeouts are ignored except on IN reads: an OUT transfer is handed to the reader whole and
 * returns at once, and a control transfer never waits.
 */
package sasc.android.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a device: the USB wire to a plugged-in reader, not the real thing. A connection
 * reaches the UsbCcidReaderStandIn registered for its device's name: raw descriptors, control
 * transfers, bulk OUT writes, and bulk / interrupt IN reads by endpoint direction. After close()
 * every transfer fails, as on a closed file descriptor.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink extends ShadowUsbDeviceConnection {

    /** Stand-ins by device name; UsbCcidReaderStandIn.reset() clears it. */
    private static final Map<String, UsbCcidReaderStandIn> DEVICES = new ConcurrentHashMap<String, UsbCcidReaderStandIn>();

    @RealObject
    private UsbDeviceConnection realConnection;

    private volatile boolean closed;
    private volatile boolean claimed;

    static void attach(UsbDevice device, UsbCcidReaderStandIn reader) {
        DEVICES.put(device.getDeviceName(), reader);
    }

    static void reset() {
        DEVICES.clear();
    }

    private UsbCcidReaderStandIn reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null || closed ? null : DEVICES.get(device.getDeviceName());
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        UsbCcidReaderStandIn reader = reader();
        return reader == null ? null : reader.rawDescriptors();
    }

    @Implementation
    protected int getFileDescriptor() {
        // A fixed 42 while open, not the descriptor of an opened device node as on a phone.
        return closed ? -1 : 42;
    }

    @Implementation
    protected void close() {
        // Only sets the flag that every transfer and claim checks; nothing is passed to the stock
        // shadow's close.
        closed = true;
    }

    @Override
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claimed = !closed && super.claimInterface(intf, force);
        return claimed;
    }

    /** An interface never claimed is refused, as by a device (the stock shadow fails on it). */
    @Override
    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return !closed && claimed && super.releaseInterface(intf);
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        UsbCcidReaderStandIn reader = reader();
        if (reader == null) {
            return -1;
        }
        boolean in = (requestType & UsbConstants.USB_ENDPOINT_DIR_MASK) == UsbConstants.USB_DIR_IN;
        byte[] out = new byte[in || buffer == null ? 0 : length];
        if (out.length > 0) {
            System.arraycopy(buffer, offset, out, 0, length);
        }
        byte[] answer = reader.control(requestType, request, value, index, out);
        if (answer == null) {
            return -1; // stall
        }
        if (!in) {
            return out.length;
        }
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, offset, n);
        return n;
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbCcidReaderStandIn reader = reader();
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] out = new byte[length];
            System.arraycopy(buffer, offset, out, 0, length);
            reader.bulkOut(endpoint.getAddress(), out);
            return length;
        }
        byte[] in = reader.bulkIn(endpoint.getAddress(), timeout);
        if (in == null) {
            return -1; // timeout, or the reading thread was interrupted
        }
        // A message longer than length is cut to length, and its rest is dropped rather than left
        // for the next read.
        int n = Math.min(length, in.length);
        System.arraycopy(in, 0, buffer, offset, n);
        return n;
    }
}
