/*
 * Commands are answered inside bulkOut and queued on the bulk IN pipe, and slot changes are queued
 * on the interrupt pipe; each queue keeps every message until it is read. Several commands written
 * before a read are all answered, in order, where a real reader refuses a new command to a busy
 * slot.
 */
package sasc.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for a device: a USB CCID smart-card reader (OMNIKEY CardMan, vendor 076B product 3021,
 * one slot), not the real thing. It works at short and extended APDU level: an XfrBlock carries a
 * whole command APDU, which goes to the inserted EmvCardStandIn. It answers the raw descriptors,
 * the standard GET_DESCRIPTOR and the CCID class control requests, the bulk commands IccPowerOn,
 * IccPowerOff, GetSlotStatus, SetParameters, XfrBlock and Escape, and reports insertion and
 * removal on its interrupt pipe (RDR_to_PC_NotifySlotChange). A card that fails (IOException,
 * torn) counts as pulled out: the command fails as with an empty slot and the removal is
 * reported. Plugged in through Robolectric's UsbManager (ShadowUsbHost, ShadowUsbLink); call
 * reset() before each test.
 */
public class UsbCcidReaderStandIn {
    public static final int VENDOR_ID = 0x076B;
    public static final int PRODUCT_ID = 0x3021;

    static final int INTERRUPT_IN = 0x83;
    static final int BULK_IN = 0x84;
    static final int BULK_OUT = 0x05;

    /** bmICCStatus: card present and active, present and inactive, no card. */
    private static final int ACTIVE = 0, INACTIVE = 1, ABSENT = 2;
    /** bmCommandStatus failed, as it sits in bStatus. */
    private static final int FAILED = 0x40;
    /** bError: command not supported, slot does not exist, card absent or mute. */
    private static final int CMD_NOT_SUPPORTED = 0x00, BAD_SLOT = 0x05, ICC_MUTE = 0xFE;

    private static final AtomicInteger DEVICE_NUMBER = new AtomicInteger(1);

    private final UsbDevice device;
    private final byte[] deviceDescriptor;
    private final byte[] configuration;
    private final String manufacturer;
    private final String product;
    private final Map<Integer, BlockingQueue<byte[]>> inPipes = new ConcurrentHashMap<Integer, BlockingQueue<byte[]>>();

    private EmvCardStandIn card;
    private boolean powered;
    /** bProtocolNum and abProtocolDataStructure as last set. */
    private int protocol;
    private byte[] parameters = {0x11, 0x00, 0x00, 0x0A, 0x00};

    /** Forgets every plugged reader and open permission request (static state of the shadows). */
    public static void reset() {
        ShadowUsbLink.reset();
        ShadowUsbHost.clear();
    }

    /** Plugs in an OMNIKEY 076B:3021; see the other plugIn. */
    public static UsbCcidReaderStandIn plugIn(Context context, boolean permission) {
        return plugIn(context, permission, VENDOR_ID, PRODUCT_ID);
    }

    /**
     * Plugs a reader with these IDs into the USB host and sends ACTION_USB_DEVICE_ATTACHED. With
     * permission the app may use it at once (as after an earlier grant); without, the app has to
     * ask, and answerPermission plays the user's answer.
     */
    public static UsbCcidReaderStandIn plugIn(Context context, boolean permission, int vendorId, int productId) {
        UsbCcidReaderStandIn reader = new UsbCcidReaderStandIn(vendorId, productId,
                String.format("/dev/bus/usb/001/%03d", DEVICE_NUMBER.incrementAndGet()));
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ShadowUsbLink.attach(reader.device, reader);
        shadowOf(usbManager).addOrUpdateUsbDevice(reader.device, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device));
        return reader;
    }

    private UsbCcidReaderStandIn(int vendorId, int productId, String deviceName) {
        boolean omnikey = vendorId == VENDOR_ID;
        manufacturer = omnikey ? "OMNIKEY" : "Generic";
        product = omnikey ? "Smart Card Reader USB" : "USB Smart Card Reader";
        deviceDescriptor = bytes(0x12, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00, 0x08, vendorId, vendorId >> 8, productId, productId >> 8,
                0x00, 0x01, 1 /* iManufacturer */, 2 /* iProduct */, 0x00, 0x01);
        configuration = bytes(
                0x09, 0x02, 0x5D, 0x00, 0x01, 0x01, 0x00, 0xA0, 0x32,
                // interface 0: class 0B (CCID), protocol 0, three endpoints
                0x09, 0x04, 0x00, 0x00, 0x03, 0x0B, 0x00, 0x00, 0x00,
                // CCID 1.10, slot 0 only, 5V/3V/1.8V, T=0 and T=1, clock 4000 (4 of them) up to 8000 kHz,
                // 10752 (6 rates) up to 412903 bps, IFSD 254; dwFeatures 000404BA: automatic
                // parameters, voltage, clock, baud rate, PPS and IFSD, short and extended APDU level;
                // messages up to 271 bytes
                0x36, 0x21, 0x10, 0x01, 0x00, 0x07, 0x03, 0x00, 0x00, 0x00, 0xA0, 0x0F, 0x00, 0x00, 0x40, 0x1F, 0x00, 0x00,
                0x04, 0x00, 0x2A, 0x00, 0x00, 0xE7, 0x4C, 0x06, 0x00, 0x06, 0xFE, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0xBA, 0x04, 0x04, 0x00, 0x0F, 0x01, 0x00, 0x00, 0xFF, 0xFF, 0x00, 0x00, 0x00, 0x01,
                // interrupt IN 3, bulk IN 4, bulk OUT 5
                0x07, 0x05, INTERRUPT_IN, 0x03, 0x08, 0x00, 0x18,
                0x07, 0x05, BULK_IN, 0x02, 0x40, 0x00, 0x00,
                0x07, 0x05, BULK_OUT, 0x02, 0x40, 0x00, 0x00);

        UsbInterface ccid = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(INTERRUPT_IN, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 0x18),
                new UsbEndpoint(BULK_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(BULK_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0xA0, 50);
        config.setInterfaces(new UsbInterface[] {ccid});
        device = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, manufacturer, product, "1.00",
                new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** The user's answer in the permission dialog: to the app's open request, or to its next one. */
    public void answerPermission(boolean grant) {
        ShadowUsbHost.answer(device, grant);
    }

    /** Puts a card into the slot (unpowered) and reports it on the interrupt pipe. */
    public synchronized void insert(EmvCardStandIn card) {
        this.card = card;
        powered = false;
        notifySlotChange();
    }

    /** Pulls the card out and reports it on the interrupt pipe. */
    public synchronized void remove() {
        card = null;
        powered = false;
        notifySlotChange();
    }

    private void notifySlotChange() {
        // RDR_to_PC_NotifySlotChange: slot 0 changed (bit 1), card present (bit 0)
        queue(INTERRUPT_IN, new byte[] {0x50, (byte) (0x02 | (card != null ? 0x01 : 0x00))});
    }

    static void sendPermissionResult(UsbDevice device, PendingIntent request, boolean grant) {
        Context context = RuntimeEnvironment.getApplication();
        if (grant) {
            shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        }
        try {
            request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
        } catch (PendingIntent.CanceledException e) {
            // the app withdrew its request
        }
    }

    byte[] rawDescriptors() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(deviceDescriptor, 0, deviceDescriptor.length);
        out.write(configuration, 0, configuration.length);
        return out.toByteArray();
    }

    /**
     * A control transfer: the answer for IN requests, any non-null for accepted OUT requests, null
     * for a stall (an unknown request).
     */
    synchronized byte[] control(int requestType, int request, int value, int index, byte[] data) {
        // Of the standard requests only GET_DESCRIPTOR is known; GET_STATUS, SET_CONFIGURATION and
        // the rest stall here, though every real USB device accepts them.
        if (requestType == 0x80 && request == 0x06) { // GET_DESCRIPTOR
            switch (value >> 8) {
            case 1:
                return deviceDescriptor;
            case 2:
                return configuration;
            case 3:
                return stringDescriptor(value & 0xFF);
            default:
                return null;
            }
        }
        if (requestType == 0xA1 && index == 0) { // CCID class requests to interface 0
            switch (request) {
            case 0x02: // GET_CLOCK_FREQUENCIES, kHz
                return dwords(4000, 4800, 6000, 8000);
            case 0x03: // GET_DATA_RATES, bps
                return dwords(10752, 21504, 43008, 86016, 172032, 344064);
            default:
                return null;
            }
        }
        // ABORT is accepted but stops nothing, and a following PC_to_RDR_Abort fails as not
        // supported.
        if (requestType == 0x21 && request == 0x01 && index == 0) { // ABORT
            return new byte[0];
        }
        return null;
    }

    private byte[] stringDescriptor(int stringIndex) {
        if (stringIndex == 0) {
            return bytes(0x04, 0x03, 0x09, 0x04); // LANGID en-US
        }
        String text = stringIndex == 1 ? manufacturer : stringIndex == 2 ? product : null;
        if (text == null) {
            return null;
        }
        byte[] utf16 = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] descriptor = new byte[2 + utf16.length];
        descriptor[0] = (byte) descriptor.length;
        descriptor[1] = 0x03;
        System.arraycopy(utf16, 0, descriptor, 2, utf16.length);
        return descriptor;
    }

    /** A PC_to_RDR message on the bulk OUT pipe; its answer goes to the bulk IN pipe. */
    void bulkOut(int endpointAddress, byte[] message) {
        // Each call is taken as one whole message and dwLength is never read, and a write under 10
        // bytes is dropped without an answer. A real reader assembles a message from 64-byte
        // packets by its dwLength, so a message split over two writes is misread here.
        if (endpointAddress == BULK_OUT && message.length >= 10) {
            queue(BULK_IN, command(message));
        }
    }

    /** The next message on an IN pipe, or null after the timeout (0: wait for ever) or an interrupt. */
    byte[] bulkIn(int endpointAddress, int timeout) {
        BlockingQueue<byte[]> pipe = pipe(endpointAddress);
        try {
            return timeout <= 0 ? pipe.take() : pipe.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private synchronized byte[] command(byte[] message) {
        int type = message[0] & 0xFF;
        int slot = message[5];
        int seq = message[6];
        byte[] data = new byte[message.length - 10];
        System.arraycopy(message, 10, data, 0, data.length);

        int replyType = type == 0x62 || type == 0x6F ? 0x80 : type == 0x61 ? 0x82 : type == 0x6B ? 0x83 : 0x81;
        if (slot != 0) {
            return reply(replyType, slot, seq, FAILED | status(), BAD_SLOT, 0, null);
        }
        switch (type) {
        // bPowerSelect is ignored, so the card is powered whatever voltage is asked for.
        case 0x62: // IccPowerOn
            if (card == null) {
                return reply(0x80, slot, seq, FAILED | ABSENT, ICC_MUTE, 0, null);
            }
            powered = true;
            return reply(0x80, slot, seq, ACTIVE, 0, 0, card.getAtr());
        case 0x63: // IccPowerOff
            powered = false;
            return reply(0x81, slot, seq, status(), 0, 0, null);
        case 0x65: // GetSlotStatus
            return card == null ? reply(0x81, slot, seq, FAILED | ABSENT, ICC_MUTE, 0, null) : reply(0x81, slot, seq, status(), 0, 0, null);
        case 0x61: // SetParameters
            if (card == null) {
                return reply(0x82, slot, seq, FAILED | ABSENT, ICC_MUTE, message[7], null);
            }
            // Any protocol and data are taken as sent, without being checked against the card, and
            // are returned as the answer, where a real reader answers with the parameters it
            // applied.
            protocol = message[7];
            parameters = data;
            return reply(0x82, slot, seq, status(), 0, protocol, parameters);
        case 0x6F: // XfrBlock: one command APDU
            // The descriptor gives 271-byte messages, yet an XfrBlock of any length goes to the
            // card whole and its response comes back in one DataBlock, with no chaining by
            // wLevelParameter.
            if (!powered) {
                return reply(0x80, slot, seq, FAILED | status(), ICC_MUTE, 0, null);
            }
            try {
                return reply(0x80, slot, seq, ACTIVE, 0, 0, card.process(data));
            } catch (IOException e) {
                // the card is gone: as if pulled out
                card = null;
                powered = false;
                notifySlotChange();
                return reply(0x80, slot, seq, FAILED | ABSENT, ICC_MUTE, 0, null);
            }
        default: // Escape and the rest: this reader knows none of them
            return reply(replyType, slot, seq, FAILED | status(), CMD_NOT_SUPPORTED, 0, null);
        }
    }

    private int status() {
        return card == null ? ABSENT : powered ? ACTIVE : INACTIVE;
    }

    /** An RDR_to_PC message; param is bChainParameter, bClockStatus or bProtocolNum by type. */
    private static byte[] reply(int type, int slot, int seq, int status, int error, int param, byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] message = new byte[10 + length];
        message[0] = (byte) type;
        message[1] = (byte) length;
        message[2] = (byte) (length >> 8);
        message[5] = (byte) slot;
        message[6] = (byte) seq;
        message[7] = (byte) status;
        message[8] = (byte) error;
        message[9] = (byte) param;
        if (data != null) {
            System.arraycopy(data, 0, message, 10, length);
        }
        return message;
    }

    private void queue(int endpointAddress, byte[] message) {
        pipe(endpointAddress).add(message);
    }

    private BlockingQueue<byte[]> pipe(int endpointAddress) {
        BlockingQueue<byte[]> pipe = inPipes.get(endpointAddress & 0xFF);
        if (pipe == null) {
            inPipes.putIfAbsent(endpointAddress & 0xFF, new LinkedBlockingQueue<byte[]>());
            pipe = inPipes.get(endpointAddress & 0xFF);
        }
        return pipe;
    }

    private static byte[] dwords(int... values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) {
                out[i * 4 + b] = (byte) (values[i] >> (8 * b));
            }
        }
        return out;
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
}
