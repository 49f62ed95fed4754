/*
 * Parses a raw USB descriptor buffer that begins with a device descriptor and collects the
 * configuration and other descriptors that follow. fromBytes is the only way to build one, and it
 * returns null instead of throwing when the buffer is null or fails the header checks. The
 * constructor leaves the manufacturer, product and serial names null; callers read the indexes and
 * supply the names through the setters before printing. toString renders the whole tree: device
 * fields, then unknown descriptors, then each configuration's own printTo output.
 */
package sasc.android.usb;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import sasc.util.ByteUtil;

public final class DeviceDescriptor {

    private int descriptorLength;
    private int descriptorType;
    private int usbMajorVersion;
    private int usbMinorVersion;
    private int deviceClass;
    private int deviceSubClass;
    private int deviceProtocol;
    private int maxPacketSize0;
    private int vendorId;
    private int productId;
    private int releaseMajor;
    private int releaseMinor;
    private int manufacturerIndex;
    private int productIndex;
    private int serialIndex;
    private int configurationCount;
    private String manufacturerName = null;
    private String productName = null;
    private String serialNumber = null;

    /**
     * Keyed by configuration value. A repeated value goes under value + 1000, and a third repeat
     * overwrites that entry. ConcurrentHashMap gives no sorted order when printing.
     */
    private Map<Integer, ConfigurationDescriptor> configurations = new ConcurrentHashMap<>();
    private List<UnknownDescriptor> otherDescriptors = new ArrayList<>();

    private static byte[] sampleDeviceA = ByteUtil.hexToBytes("36 21 00 01 00 07 03 00 00 00 A0 0F 00 00 A0 0F" +
            "00 00 00 80 25 00 00 90 D0 03 00 00 F7 00 00 00" +
            "00 00 00 00 00 00 00 00 BA 02 01 00 0F 01 00 00" +
            "00 00 00 00 00 01");
    private static byte[] sampleDeviceB = ByteUtil.hexToBytes("36 21 01 01 00 01 03 00 00 00 FC 0D 00 00 FC 0D" +
            "00 00 01 80 25 00 00 80 25 00 00 01 FE 00 00 00" +
            "00 00 00 00 00 00 00 00 BA 04 02 00 00 02 00 00" +
            "00 00 00 00 00 01");
    private static byte[] sampleFullBytes = ByteUtil.hexToBytes("12 01 00 02 00 00 00 08 6b 07 21 30 02 03 01 02" +
            "00 01 09 02 5d 00 01 01 03 a0 32 09 04 00 00 03" +
            "0b 00 00 00 36 21 00 01 00 07 03 00 00 00 c0 12" +
            "00 00 40 1f 00 00 04 00 2a 00 00 e7 4c 06 00 6a" +
            "fe 00 00 00 07 00 00 00 00 00 00 00 b2 07 02 00" +
            "0f 01 00 00 ff ff 00 00 00 01 07 05 83 03 08 00" +
            "18 07 05 84 02 40 00 00 07 05 05 02 40 00 00");

    /**
     * Type 0x21 is class-specific, so the descriptor's length decides between CCID (0x36) and HID
     * (0x09). Unknown combinations give an empty string, never null.
     */
    public static String typeName(int type, int length) {
        switch(type) {
            case 0x01: return "Device";
            case 0x02: return "Configuration";
            case 0x03: return "String";
            case 0x04: return "Interface";
            case 0x05: return "Endpoint";
            case 0x06: return "Device Qualifier";
            case 0x07: return "Other Speed Configuration";
            case 0x08: return "Interface Power";
            case 0x09: return "On-The-Go (OTG)";
            case 0x0A: return "Debug";
            case 0x0B: return "Interface Association";
            case 0x21: return length == 0x36? "CCID (Smart Card)" :
                                (length == 0x09)? "HID" :
                                "";
            case 0x24: return "Video Control/Streaming?";
            // Only a length of 5 is named for this type; typeName(0x25, 7) returns "".
            case 0x25: return length == 0x05? "Video Control Interrupt Endpoint" : "";

            default: return "";
        }
    }

    /**
     * Reads exactly 18 header bytes in order, then scans the rest the same way
     * ConfigurationDescriptor does: peek the length and type, reset, parse.
     * ConfigurationDescriptor keeps reading until the stream ends, so descriptors that follow a
     * configuration are parsed inside it rather than by this loop.
     */
    private DeviceDescriptor(byte[] bytes) {
        ByteArrayInputStream bai = new ByteArrayInputStream(bytes);
        descriptorLength = bai.read(); //1
        // Checked before anything else is read; a length under 12 throws
        // ArrayIndexOutOfBoundsException, which fromBytes turns into a null result.
        if(descriptorLength < 12)
            throw new ArrayIndexOutOfBoundsException("USB Device Descriptor must have length 12: " + descriptorLength);
        descriptorType = bai.read(); //2
        // A type other than 0x01 throws IllegalArgumentException, which fromBytes also turns into
        // null.
        if(descriptorType != 0x01)
            throw new IllegalArgumentException("USB Device Descriptor type must be 0x01: " + descriptorType);
        int minorVersion = bai.read();//3
        int majorVersion = bai.read();//4
        // printTo joins these in decimal, so minor 00 and major 02 print as "2.0".
        usbMinorVersion = ByteUtil.byteToInt((byte)minorVersion);
        usbMajorVersion = ByteUtil.byteToInt((byte)majorVersion);
        deviceClass = bai.read(); //5
        deviceSubClass = bai.read(); //6
        deviceProtocol = bai.read(); //7
        maxPacketSize0 = bai.read(); //8

        byte vendorIdLow = (byte)bai.read(); //9
        byte vendorIdHigh = (byte)bai.read(); //10
        // Both IDs arrive low byte first and are rebuilt by passing the high byte first.
        vendorId = ByteUtil.bytesToInt(vendorIdHigh, vendorIdLow);
        byte productIdLow = (byte)bai.read(); //11
        byte productIdHigh = (byte)bai.read(); //12
        productId = ByteUtil.bytesToInt(productIdHigh, productIdLow);

        int minorRelease = bai.read(); //13
        int majorRelease = bai.read();//14
        releaseMinor = ByteUtil.byteToInt((byte)minorRelease);
        releaseMajor = ByteUtil.byteToInt((byte)majorRelease);

        manufacturerIndex = bai.read(); //15
        productIndex = bai.read(); //16
        serialIndex = bai.read(); //17
        configurationCount = bai.read(); //18

        //get other descriptors
        bai.mark(0);
        int nextLength = bai.read();
        int nextType = bai.read();
        while(nextLength != -1 && nextType != -1) {
            // Length 9 with type 0x02 marks a configuration descriptor.
            if(nextLength == 0x09 && nextType == 0x02) {
                bai.reset();
                try {
                    ConfigurationDescriptor configDesc = new ConfigurationDescriptor(bai); //configs
                    if(!configurations.containsKey(configDesc.getConfigurationValue())) {
                        configurations.put(configDesc.getConfigurationValue(), configDesc);
                    } else {
                        configurations.put(configDesc.getConfigurationValue()+1000, configDesc);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // malformed configuration descriptors are skipped
                } catch (IllegalArgumentException e) {
                    // malformed configuration descriptors are skipped
                }
            } else {
                // Anything other than a configuration header is kept as an UnknownDescriptor,
                // which consumes it.
                bai.reset();
                otherDescriptors.add(new UnknownDescriptor(bai));
            }

            bai.mark(0);
            nextLength = bai.read();
            nextType = bai.read();
        }
    }


    /**
     * Also returns null when either of these two exception types escapes from anywhere in the
     * nested parsing; any other exception propagates to the caller.
     */
    public static DeviceDescriptor fromBytes(byte[] bytes) {
        if (bytes == null) {
            return null; // no raw descriptors to read
        }
        try {
            return new DeviceDescriptor(bytes);
        } catch (ArrayIndexOutOfBoundsException e) {
            // not a valid device descriptor
        } catch (IllegalArgumentException e) {
            // not a valid device descriptor
        }
        return null;
    }

    public final int getManufacturerIndex() {
        return manufacturerIndex;
    }

    /**
     * Only callers set the names. Until then printTo shows just the index with an empty suffix.
     */
    public final void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public final int getProductIndex() {
        return productIndex;
    }

    public final void setProductName(String productName) {
        this.productName = productName;
    }

    public final int getSerialIndex() {
        return serialIndex;
    }

    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public final String getProductName() {
        return productName;
    }

    public final Map<Integer, ConfigurationDescriptor> getConfigurations() {
        return configurations;
    }

    /**
     * Uses fixed indents: device fields at indent(2), and nested descriptors get level 2 to indent
     * themselves from.
     */
    private void printTo(PrintWriter w) {
        String tab = ByteUtil.indent(0);
        w.println(tab + "USB Device Descriptor:");
        tab = ByteUtil.indent(2);

        w.println(tab + "Descriptor Length: " + descriptorLength);
        w.println(tab + "USB specification: " + usbMajorVersion + "." + usbMinorVersion);
        w.println(tab + "Class code: 0x" + ByteUtil.toHexString(deviceClass));
        w.println(tab + "Sub class code: 0x" + ByteUtil.toHexString(deviceSubClass));
        w.println(tab + "Protocol code: 0x" + ByteUtil.toHexString(deviceProtocol));
        w.println(tab + "Max packet size for Zero Endpoint: " + maxPacketSize0);
        // The vendor name is looked up by vendorId alone, while the product lookup needs both IDs;
        // %04X pads to four uppercase hex digits, e.g. 0x0B95 prints as 0B95.
        w.println(tab + "VendorID: 0x" + String.format("%04X", vendorId) + " " + UsbIdLookup.getVendorName(vendorId));
        w.println(tab + "ProductID: 0x" + String.format("%04X", productId) + " " + UsbIdLookup.getProductName(vendorId,productId));
        w.println(tab + "Device Release Number: " + releaseMajor + "." + releaseMinor);
        w.println(tab + "Index of Manufacturer String Descriptor: " + manufacturerIndex + " " + (manufacturerName != null? manufacturerName : ""));

        w.println(tab + "Index of Product String Descriptor: " + productIndex + " " + (productName != null? productName : ""));
        w.println(tab + "Index of Serial Number String Descriptor: " + serialIndex + " " + (serialNumber != null? serialNumber : ""));
        w.println(tab + "Num Possible Configurations: " + configurationCount);

        for(UnknownDescriptor other : otherDescriptors) {
            other.printTo(w, 2);
        }

        for(Integer confId : configurations.keySet()) {
            ConfigurationDescriptor conf = configurations.get(confId);
            conf.printTo(w, 2);
        }
    }

    @Override
    public final String toString() {
        // The PrintWriter adds no buffering over the StringWriter, so no flush is needed before
        // reading the text.
        StringWriter s = new StringWriter();
        PrintWriter w = new PrintWriter(s);

        printTo(w);

        return s.toString();
    }
}
