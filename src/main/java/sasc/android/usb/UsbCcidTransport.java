/*
 * Carries CCID traffic for one claimed interface over Android USB calls. Control transfers are
 * addressed to that interface, command frames go to the bulk-out endpoint, and responses come from
 * the bulk-in endpoint. The scanner builds one per initialized reader and gives it to the terminal
 * as its link. Reading drops frames with an older sequence number or a time-extension status, and
 * rejects replies shorter than a CCID header.
 */
package sasc.android.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcardio.CardLink;
import sasc.android.smartcardio.CardProtocolException;
import sasc.android.smartcardio.CcidBulkResponse;
import sasc.android.smartcardio.CcidMessage;
import sasc.util.ByteUtil;

/**
 * A transport that uses the USB bulk-read/bulk-write pipes to
 * transfer a CCID frame to a card reader.
 */
final class UsbCcidTransport implements CardLink {

    final UsbControllerImpl controller;
    UsbDeviceConnection connection;
    /**
     * Sent as wIndex on every control transfer, so class requests reach the claimed interface.
     */
    int interfaceNumber;
    UsbEndpoint readEndpoint;
    UsbEndpoint writeEndpoint;
    String deviceName;

    public UsbCcidTransport(final UsbControllerImpl controller,
                            final String deviceName,
                            final UsbDeviceConnection connection,
                            final UsbEndpoint readEndpoint,
                            final UsbEndpoint writeEndpoint,
                            final int interfaceNumber) {
        this.controller = controller;
        this.deviceName = deviceName;
        this.connection = connection;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
        this.interfaceNumber = interfaceNumber;
    }

    @Override
    public final int transmit(final int requestType, final int request, final int value, final byte[] bytes, final int length, final int timeout) {
        // The direction comes from bit 7 of requestType; only IN transfers have received bytes to
        // log.
        final boolean isOut = (requestType & UsbConstants.USB_DIR_IN) == 0x00;

        DebugLog.logUsb("control: " + (isOut ? "OUT" : "IN") + " requestType: " + ByteUtil.intToHex(requestType) + ", request: " + ByteUtil.intToHex(request) + " bytes: " + ByteUtil.toHex(bytes));
        // Negative on failure, otherwise the number of bytes transferred; the value is returned
        // unchanged.
        final int returnValue = connection.controlTransfer(requestType, request, value, interfaceNumber, bytes, length, timeout);
        if (returnValue >= 0 && !isOut) {
            DebugLog.logUsb("received: " + ByteUtil.toHex(bytes, 0, returnValue));
        }
        return returnValue;
    }

    @Override
    @SuppressWarnings("CallToThreadDumpStack")
    public final CcidBulkResponse receive(final int timeout, final int maxTransceiveLength, final int earliestSeq) throws CardProtocolException {
        // A new buffer on each call, sized to the maximum transceive length given by the caller.
        final byte[] readBuf = new byte[maxTransceiveLength];
        int readBytes = -1;
        DebugLog.logUsb("readUSB readBuf.length=" + readBuf.length + " readTimeout: " + timeout);

        // Counts frames dropped for an old sequence number. Ten of them end the loop, and the last
        // frame's length is still in readBytes.
        int duplicates = 0;
        while (true) {
            if (duplicates >= 10) {
                DebugLog.logUsb("readUSB Too many duplicate frames detected");
                break;
            }
            final long t1 = System.currentTimeMillis();
            readBytes = connection.bulkTransfer(readEndpoint, readBuf, readBuf.length, timeout);
            final long t2 = System.currentTimeMillis();
            DebugLog.logUsb("readUSB bulkTransfer returned: " + readBytes + " buffer=" + ByteUtil.toHex(readBuf, 0, readBytes > 0 ? readBytes : 0));

            if (readBytes < 0) {
                // A failure counts as a timeout only when the full timeout has elapsed; a quicker
                // failure keeps its negative code and is reported as it is.
                if ((t2 - t1) >= timeout) {
                    // A sentinel matched below to choose the timeout message.
                    readBytes = -2147483549; // timeout marker
                }
                break;
            }
            // Byte 6 is bSeq in a CCID bulk-in header. With earliestSeq 5, a frame carrying bSeq 3
            // belongs to an earlier command and is skipped.
            if (readBytes > 6 && (readBuf[6] & 0xFF) < earliestSeq) {
                DebugLog.logUsb("readUSB Duplicate frame detected. SEQ=" + (readBuf[6] & 0xFF) + ", expected " + earliestSeq);
                duplicates++;
                continue;
            }

            final int bStatus = readBuf[7] & 0xFF;
            // bStatus bit 7 set is treated as a time-extension request. The frame is discarded and
            // the read repeats with the same timeout; byte 8 is only logged. A reply too short to
            // hold bStatus ends the loop and is reported below.
            if (readBytes < 8 || (bStatus & 0x80) != 0x80) {
                break;
            }
            final byte timeExt = readBuf[8];
            DebugLog.logUsb("Time extension requested: " + ByteUtil.toHex(timeExt));
        }
        if (readBytes < 0) {
            if (readBytes == -2147483549) {
                final String description = "Read timed out. Timeout: " + timeout + " ms";
                DebugLog.logUsb(description);
                throw new CardProtocolException(description);
            } else {
                throw new CardProtocolException("readUsb returned: " + readBytes);
            }
        }
        // A CCID bulk-in header is 10 bytes, so a shorter reply cannot be parsed.
        if (readBytes < 10) {
            throw new CardProtocolException("readUsb: not enough bytes returned. Needed at least 10 bytes, got " + readBytes);
        }
        return new CcidBulkResponse(readBuf, 0, readBytes); // bytes at index>readBytes are empty/ignored
    }

    @SuppressWarnings("CallToThreadDumpStack")
    @Override
    public final void send(final CcidMessage msg) throws CardProtocolException {
        final byte[] bytes = msg.getBytes();
        DebugLog.logUsb("writeUSB buffer: " + ByteUtil.toHex(bytes, 0, msg.getBytes().length));
        // The whole frame goes out in one bulk write with a fixed 5000 ms timeout; a negative
        // result becomes a CardProtocolException.
        final int iOut = connection.bulkTransfer(writeEndpoint, bytes, bytes.length, 5000);
        if (iOut < 0) {
            DebugLog.logUsb("writeUSB write failed " + iOut);
        }

        if (iOut < 0) {
            throw new CardProtocolException("writeUsb returned: " + iOut);
        }
    }

    @Override
    public final String getName() {
        return deviceName;
    }

}
