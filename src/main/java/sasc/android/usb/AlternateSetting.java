/*
 * Reads one interface and its trailing descriptors from a stream the caller also scans. It leaves
 * the stream at the descriptor that ended the interface, so the caller can go on from there. Each
 * following descriptor is peeked with mark, two reads and reset, then handed whole to the parser
 * for its type. The interface name is not read from the stream; it stays null until
 * setInterfaceName.
 */
package sasc.android.usb;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import sasc.util.ByteUtil;

/**
 * Parses an interface descriptor (09 04) plus the descriptors that belong to it: its endpoints
 * (05), the CCID class descriptor (36 21) and any others. It stops before the next interface (04)
 * or configuration (02) descriptor, or at the end of the stream.
 */
public final class AlternateSetting {
    private int interfaceNumber;
    private int alternateSetting;
    private int endpointCount;
    private int interfaceClass;
    private int interfaceSubClass;
    private int interfaceProtocol;
    private int interfaceNameIndex;
    /**
     * While this is null, printTo prints nothing after the index.
     */
    private String interfaceName = null;
    private CcidDescriptor ccidDescriptor = null;
    private List<EndpointDescriptor> endpoints = new ArrayList<>();
    private List<UnknownDescriptor> otherDescriptors = new ArrayList<>();

    /**
     * A stream that ends inside the nine header bytes throws ArrayIndexOutOfBoundsException after
     * reading to its end, so the caller's scan does not see the same bytes again.
     */
    public AlternateSetting(ByteArrayInputStream bytes) {
        // bLength is not checked; the header is always read as nine bytes.
        bytes.read(); //1 length
        bytes.read(); //2 type
        interfaceNumber = bytes.read(); //3
        alternateSetting = bytes.read(); //4
        endpointCount = bytes.read(); //5
        interfaceClass = bytes.read(); //6
        interfaceSubClass = bytes.read(); //7
        interfaceProtocol = bytes.read(); //8
        interfaceNameIndex = bytes.read(); //9
        // Once the stream ends every later read returns -1 as well, so checking the ninth byte
        // covers all nine.
        if(interfaceNameIndex == -1)
            throw new ArrayIndexOutOfBoundsException("USB Interface Descriptor truncated: " + interfaceNumber);

        // ByteArrayInputStream ignores the read limit, so mark(0) still lets reset undo the two
        // peeked bytes.
        bytes.mark(0);
        int nextLength = bytes.read();
        int nextType = bytes.read();
        while(nextLength != -1 && nextType != -1 && nextType != 0x04 && nextType != 0x02) {
            bytes.reset();
            // An endpoint shorter than 7 bytes goes to UnknownDescriptor instead.
            if(nextType == 0x05 && nextLength >= 7) {
                // EndpointDescriptor reads seven bytes; audio endpoints carry two more.
                endpoints.add(new EndpointDescriptor(bytes));
                // Example: a nine-byte endpoint leaves 2 bytes to skip.
                bytes.skip(nextLength - 7);
            } else if(nextType == 0x21 && nextLength == 0x36) {
                ccidDescriptor = new CcidDescriptor(bytes);
            } else {
                // UnknownDescriptor always consumes at least the two header bytes, so the loop
                // advances even on a zero length.
                otherDescriptors.add(new UnknownDescriptor(bytes));
            }
            bytes.mark(0);
            nextLength = bytes.read();
            nextType = bytes.read();
        }
        // Leave the stream at the first byte of the descriptor that ended this interface.
        bytes.reset();
    }

    public final int getInterfaceNumber() {
        return interfaceNumber;
    }

    public final List<EndpointDescriptor> getEndpoints() {
        return endpoints;
    }

    /**
     * Null when the interface carries no CCID class descriptor.
     */
    public final CcidDescriptor getCcidDescriptor() {
        return ccidDescriptor;
    }

    public final int getInterfaceNameIndex() {
        return interfaceNameIndex;
    }

    public final void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public final void printTo(PrintWriter w, int tabLevel) {
        String tab = ByteUtil.indent(tabLevel);
        w.println(tab + "Interface:");
        tabLevel += 2;
        tab = ByteUtil.indent(tabLevel);

        w.println(tab + "Interface Number: " + interfaceNumber);
        w.println(tab + "Alternate Setting: " + alternateSetting);
        w.println(tab + "Endpoints: " + endpointCount);
        w.println(tab + "Class code: 0x" + ByteUtil.toHexString(interfaceClass) + " (" + InterfaceClassLookup.describeClass(interfaceClass) + ")");
        w.println(tab + "Sub class code: 0x" + ByteUtil.toHexString(interfaceSubClass));
        w.println(tab + "Protocol code: 0x" + ByteUtil.toHexString(interfaceProtocol));
        w.println(tab + "Interface String Descriptor Index: " + interfaceNameIndex + " " + (interfaceName != null? interfaceName : ""));

        if(ccidDescriptor != null) {
            ccidDescriptor.printTo(w, tabLevel);
        }
        for(EndpointDescriptor endpoint : endpoints) {
            endpoint.printTo(w, tabLevel);
        }
        for(UnknownDescriptor other : otherDescriptors) {
            other.printTo(w, tabLevel);
        }
    }
}
