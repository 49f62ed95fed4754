/*
 * Decodes one USB endpoint descriptor from a stream positioned at its start, making exactly seven
 * reads. It prints the direction, endpoint number, transfer type, max packet size and polling
 * interval.
 */
package sasc.android.usb;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import sasc.util.ByteUtil;

public final class EndpointDescriptor {
    private int descriptorLength;
    private int descriptorType;
    private Direction direction;
    private int endpointNumber;
    private TransferType transferType;
    private int maxPacketSize;
    private int pollingInterval;

    public EndpointDescriptor(ByteArrayInputStream is) {
        descriptorLength = is.read();
        descriptorType = is.read();
        byte address = (byte)is.read();
        // Bit 8, the top bit of the address byte, selects IN: address 0x81 gives IN endpoint 1,
        // and 0x02 gives OUT endpoint 2.
        if(ByteUtil.isBitSet(address, 8))
            direction = Direction.IN;
        else
            direction = Direction.OUT;

        // Only the low four bits form the endpoint number, so the direction bit is excluded.
        endpointNumber = address & 0x0F;

        byte attributes = (byte)is.read();
        // Only the low two attribute bits select the type, and the switch covers all four values,
        // so transferType is always set; 0x02 gives Bulk and 0x03 gives Interrupt.
        attributes = (byte)(attributes & 0x03);
        switch(attributes) {
            case 0:
                transferType = TransferType.Control;
                break;
            case 1:
                transferType = TransferType.Isochronous;
                break;
            case 2:
                transferType = TransferType.Bulk;
                break;
            case 3:
                transferType = TransferType.Interrupt;
                break;
        }

        byte lowByte = (byte)is.read();
        byte highByte = (byte)is.read();
        // Arrives low byte first and is rebuilt by passing the high byte first.
        maxPacketSize = ByteUtil.bytesToInt(highByte, lowByte);

        pollingInterval = is.read();
    }

    public final int getEndpointNumber() {
        return endpointNumber;
    }

    public final void printTo(PrintWriter w, int tabLevel) {
        String tab = ByteUtil.indent(tabLevel);
        w.println(tab + "Endpoint:");

        tabLevel += 2;
        tab = ByteUtil.indent(tabLevel);

        w.println(tab + "Direction: " + direction);
        w.println(tab + "Endpoint Number: " + endpointNumber);
        w.println(tab + "Transfer Type: " + transferType);
        w.println(tab + "Max Packet Size: " + maxPacketSize);
        w.println(tab + "Polling Interval: " + pollingInterval);
    }

    @Override
    public final String toString() {
        StringWriter s = new StringWriter();
        PrintWriter w = new PrintWriter(s);

        printTo(w, 0);

        return s.toString();
    }
}
