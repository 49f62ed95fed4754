/*
 * Parses a USB configuration descriptor and every descriptor after it in the stream. Interface
 * descriptors become AlternateSetting objects keyed by interface number, and all other descriptors
 * are kept as UnknownDescriptor entries. printTo writes the header fields, then the unknown
 * descriptors, then the interfaces, and toString captures that text.
 */
package sasc.android.usb;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import sasc.android.smartcard.DebugLog;
import sasc.util.ByteUtil;

public final class ConfigurationDescriptor {
    private int descriptorLength;
    private int descriptorType;
    private int totalLength;
    private int interfaceCount;
    private int configurationValue;
    private int configurationIndex;
    private byte attributes;
    private int maxPowerMa;
    private String configurationName = null;
    /**
     * ConcurrentHashMap iteration is not sorted, so printTo may list interfaces in any key order.
     */
    private Map<Integer, AlternateSetting> interfaces = new ConcurrentHashMap<>();
    private List<UnknownDescriptor> otherDescriptors = new ArrayList<>();


    /**
     * Expects the stream at the descriptor's first byte. After the nine-byte header, the loop
     * peeks a length and type, rewinds with reset, and hands the stream to the matching parser,
     * which consumes that descriptor. The loop stops only when a peek reaches the end of the
     * stream, so it consumes everything left rather than totalLength bytes.
     */
    public ConfigurationDescriptor(ByteArrayInputStream bytes) {
        descriptorLength = bytes.read(); //1
        descriptorType = bytes.read(); //2
        byte lowByte = (byte)bytes.read(); //3
        byte highByte = (byte)bytes.read(); //4
        // The low byte comes first on the wire, so it is passed second to bytesToInt.
        totalLength = ByteUtil.bytesToInt(highByte, lowByte);
        interfaceCount = bytes.read(); //5
        configurationValue = bytes.read(); //6
        configurationIndex = bytes.read(); //7
        attributes = (byte)bytes.read(); //8
        maxPowerMa = bytes.read(); //9
        // The power byte counts 2 mA units, so 0xFA (250) becomes 500 mA.
        maxPowerMa = maxPowerMa * 2;

        // ByteArrayInputStream ignores the read-ahead limit, so mark(0) still lets reset return
        // here after the two-byte peek.
        bytes.mark(0);
        int nextLength = bytes.read();
        int nextType = bytes.read();
        while(nextLength != -1 && nextType != -1) {
            // Length 9 with type 0x04 identifies an interface descriptor; anything else goes to
            // UnknownDescriptor.
            if(nextLength == 0x09 && nextType == 0x04) {
                bytes.reset();
                try {
                    AlternateSetting altDesc = new AlternateSetting(bytes);
                    // Alternate settings share an interface number. Each repeat goes under the
                    // next free number + 1000, + 2000, ...
                    if(!interfaces.containsKey(altDesc.getInterfaceNumber())) {
                        interfaces.put(altDesc.getInterfaceNumber(), altDesc);
                    } else {
                        int key = altDesc.getInterfaceNumber() + 1000;
                        while (interfaces.containsKey(key)) key += 1000;
                        interfaces.put(key, altDesc);
                    }

                } catch (ArrayIndexOutOfBoundsException e) {
                    // A failed AlternateSetting is logged and dropped. The stream is not rewound,
                    // so scanning resumes wherever that parser stopped.
                    DebugLog.logException(e);
                } catch (IllegalArgumentException e) {
                    DebugLog.logException(e);
                }
            } else {
                bytes.reset();
                otherDescriptors.add(new UnknownDescriptor(bytes));
            }

            bytes.mark(0);
            nextLength = bytes.read();
            nextType = bytes.read();
        }
    }

    public final int getConfigurationValue() {
        return configurationValue;
    }

    public final void printTo(PrintWriter w, int tabLevel) {
        String tab = ByteUtil.indent(tabLevel);
        w.println(tab + "Configuration:");
        tabLevel += 2;
        tab = ByteUtil.indent(tabLevel);

        w.println(tab + "Total length of data returned: " + totalLength);
        w.println(tab + "Interfaces: " + interfaceCount);
        w.println(tab + "Configuration Selection Number: " + configurationValue);
        // A null name leaves nothing after the index.
        w.println(tab + "Configuration String Descriptor Index: " + configurationIndex + " " + (configurationName != null? configurationName : ""));
        w.println(tab + "MaxPowerConsumptionInMilliAmps: " + maxPowerMa);

        // Unknown descriptors are printed before all interfaces, whatever their order in the
        // bytes.
        for(UnknownDescriptor desc : otherDescriptors) {
            desc.printTo(w, tabLevel);
        }

        for(Integer interfaceKey : interfaces.keySet()) {
            AlternateSetting altSetting = interfaces.get(interfaceKey);
            altSetting.printTo(w, tabLevel);
        }
    }

    public final void setConfigurationName(String configurationName) {
        this.configurationName = configurationName;
    }

    public final int getConfigurationIndex() {
        return configurationIndex;
    }

    public final Map<Integer, AlternateSetting> getInterfaces() {
        return interfaces;
    }

    @Override
    public final String toString() {
        StringWriter s = new StringWriter();
        PrintWriter w = new PrintWriter(s);
        printTo(w,0);

        return s.toString();
    }

}
