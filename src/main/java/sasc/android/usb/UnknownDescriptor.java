/*
 * Keeps a descriptor no dedicated parser handles: the constructor consumes it from the stream the
 * callers scan, and printTo dumps its type name, length and remaining bytes in hex.
 */
package sasc.android.usb;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import sasc.util.ByteUtil;

/**
 * A descriptor no parser here interprets, kept as its type and raw bytes.
 */
public final class UnknownDescriptor {
    private int descriptorLength;
    private int descriptorType;
    private byte[] data;

    /**
     * Consumes bLength bytes, but at least the length and type bytes, so a length of 0 or 1 still
     * moves the callers' scans on. A stream that ends early gives fewer data bytes.
     */
    public UnknownDescriptor(ByteArrayInputStream bytes) {
        descriptorLength = bytes.read();
        descriptorType = bytes.read();
        // Example: bLength 5 gives 3 data bytes, bLength 0 gives none, and bLength 5 with only 2
        // bytes left gives 2.
        data = new byte[Math.min(Math.max(descriptorLength - 2, 0), bytes.available())];
        bytes.read(data, 0, data.length);
    }

    public final void printTo(PrintWriter w, int tabLevel) {
        String tab = ByteUtil.indent(tabLevel);
        w.println(tab + "Descriptor:");
        tab = ByteUtil.indent(tabLevel + 2);

        w.println(tab + "Type: 0x" + ByteUtil.toHexString(descriptorType) + " " + DeviceDescriptor.typeName(descriptorType, descriptorLength));
        w.println(tab + "Length: " + descriptorLength);
        w.println(tab + "Data: " + ByteUtil.toHexString(data));
    }
}
