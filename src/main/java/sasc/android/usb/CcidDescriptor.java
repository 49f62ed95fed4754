/*
 * Decodes a CCID (smart card reader) class descriptor from a byte stream and turns it into a
 * readable report. The constructor needs a stream positioned at the descriptor's first byte. It
 * makes exactly 54 read() calls in a fixed field order and keeps the decoded values in fields.
 * printTo writes those fields as indented text and calls describeFeatures to spell out the feature
 * flags, and toString routes printTo into a string. Getters expose selected values, and
 * resetMaxIfsd is the only method that changes a parsed value afterwards.
 */
package sasc.android.usb;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;
import java.util.TreeSet;
import sasc.android.util.AndroidUtils;
import sasc.util.ByteUtil;

public final class CcidDescriptor {
    private int descriptorLength;
    private int descriptorType;
    private int ccidMinorVersion;
    private int ccidMajorVersion;
    private int maxSlotIndex;
    private int voltageSupport;
    private int protocolSupport;
    private long defaultClockKhz;
    private long maxClockKhz;
    private int clockFrequencyCount;
    private int defaultDataRate;
    private int maxDataRate;
    private int dataRateCount;
    private int maxIfsd;
    private int syncProtocols;
    private int mechanicalFeatures;
    /**
     * Holds the four feature bytes in the order they were read, lowest-order byte first;
     * describeFeatures and getFeaturesValue both depend on that order.
     */
    private byte[] features = new byte[4];
    private int maxMessageLength;
    private int defaultClassGetResponse;
    private int classEnvelope;
    private int lcdLayout;
    private int pinSupport;
    private int maxBusySlots;

    /**
     * TreeSet keeps entries in ascending order; the constructor leaves this set empty and the
     * getter hands out the live set.
     */
    private Set<Integer> supportedClockFrequencies = new TreeSet<>();

    private Set<Integer> supportedDataRates = new TreeSet<>();

    /**
     * Fields are read strictly in sequence, so adding or dropping a single read shifts every later
     * field. If the stream ends early, read() returns -1: int fields become -1 and bytes cast from
     * it become 0xFF, and nothing here throws.
     */
    public CcidDescriptor(ByteArrayInputStream bytes) {
        descriptorLength = bytes.read(); //1
        descriptorType = bytes.read(); //2
        byte minorVersion = (byte)bytes.read(); //3
        byte majorVersion = (byte)bytes.read(); //4
        // The two version bytes are kept separately; printTo shows them as "%x.%02x", so major
        // 0x01 and minor 0x10 print as "1.10".
        ccidMinorVersion = ByteUtil.byteToInt(minorVersion);
        ccidMajorVersion = ByteUtil.byteToInt(majorVersion);

        maxSlotIndex = bytes.read(); //5
        voltageSupport = bytes.read(); //6
        // Only the low four bits of the first protocol byte are kept; the next three reads skip
        // the rest of that four-byte field.
        protocolSupport = bytes.read() & 0x0F; //7
        bytes.read(); //8
        bytes.read(); //9
        bytes.read(); //10
        byte[] clockFrequencyBytes = new byte[] {
                (byte)bytes.read(), //11
                (byte)bytes.read(), //12
                (byte)bytes.read(), //13
                (byte)bytes.read() //14
        };
        // Multi-byte descriptor fields arrive least significant byte first, so the array is
        // reversed into most-significant-first order before byteArrayToInt; read bytes 10 27 00 00
        // give 0x2710, i.e. 10000 kHz.
        AndroidUtils.reverseInPlace(clockFrequencyBytes);
        defaultClockKhz = ByteUtil.byteArrayToInt(clockFrequencyBytes);
        byte[] maxClockFrequencyBytes = new byte[] {
                (byte)bytes.read(), //15
                (byte)bytes.read(), //16
                (byte)bytes.read(), //17
                (byte)bytes.read() //18
        };
        AndroidUtils.reverseInPlace(maxClockFrequencyBytes);
        maxClockKhz = ByteUtil.byteArrayToInt(maxClockFrequencyBytes);
        clockFrequencyCount = bytes.read(); //19

        byte[] defaultDataRateBytes = new byte[] {
                (byte)bytes.read(), //20
                (byte)bytes.read(), //21
                (byte)bytes.read(), //22
                (byte)bytes.read()  //23
        };
        AndroidUtils.reverseInPlace(defaultDataRateBytes);
        defaultDataRate = ByteUtil.byteArrayToInt(defaultDataRateBytes);

        byte[] maxDataRateBytes = new byte[] {
                (byte)bytes.read(), //24
                (byte)bytes.read(), //25
                (byte)bytes.read(), //26
                (byte)bytes.read()  //27
        };
        AndroidUtils.reverseInPlace(maxDataRateBytes);
        maxDataRate = ByteUtil.byteArrayToInt(maxDataRateBytes);
        dataRateCount = bytes.read(); //28

        byte[] maxIfsdBytes = new byte[]{
                (byte) bytes.read(), //29
                (byte) bytes.read(), //30
                (byte) bytes.read(), //31
                (byte) bytes.read()  //32
        };
        AndroidUtils.reverseInPlace(maxIfsdBytes);
        maxIfsd = ByteUtil.byteArrayToInt(maxIfsdBytes);
        // Only the lowest byte of the synchronous-protocol field is kept; the three reads after it
        // skip the field's upper bytes.
        syncProtocols = bytes.read(); //33
        bytes.read(); //34
        bytes.read(); //35

        bytes.read(); //36
        // Likewise only the lowest mechanical-feature byte is kept, and the three reads after it
        // discard the rest of that field.
        mechanicalFeatures = bytes.read();
        bytes.read();
        bytes.read();
        bytes.read();

        // Stored unreversed, unlike the other four-byte fields, so features[0] holds the
        // lowest-order flags.
        features[0] = (byte)bytes.read();
        features[1] = (byte)bytes.read();
        features[2] = (byte)bytes.read();
        features[3] = (byte)bytes.read();

        byte[] maxMessageBytes = new byte[]{
                (byte) bytes.read(),
                (byte) bytes.read(),
                (byte) bytes.read(),
                (byte) bytes.read()
        };
        AndroidUtils.reverseInPlace(maxMessageBytes);
        maxMessageLength = ByteUtil.byteArrayToInt(maxMessageBytes);
        // Two single-byte class values, which printTo shows in hex.
        defaultClassGetResponse = bytes.read();
        classEnvelope = bytes.read();
        byte lcdLayoutLow = (byte)bytes.read();
        byte lcdLayoutHigh = (byte)bytes.read();
        // The LCD layout arrives low byte first and is passed to bytesToInt high byte first to
        // rebuild the 16-bit value.
        lcdLayout = ByteUtil.bytesToInt(lcdLayoutHigh, lcdLayoutLow);

        pinSupport = bytes.read();
        // Last of the 54 reads; the stream is left just past the descriptor.
        maxBusySlots = bytes.read();
    }

    public final int getVoltageSupport() {
        return voltageSupport;
    }

    public final void printTo(PrintWriter w, int tabLevel) {
        String tab = ByteUtil.indent(tabLevel);

        w.println(tab + "CCID Descriptor:");

        tab = ByteUtil.indent(tabLevel + 2);

        w.println(tab + "CCID Specification Release: " + String.format("%x.%02x", ccidMajorVersion, ccidMinorVersion));
        w.println(tab + "Index of Highest Slot (Starting at 0): " + maxSlotIndex);

        // Each flag list is built in its own builder and trimmed, so the space after the last set
        // flag disappears. With bits 1 and 2 set the line reads "Supported Voltages: 5V 3V", and
        // with none set it ends right after the colon.
        StringBuilder voltageLine = new StringBuilder();
        voltageLine.append(tab).append("Supported Voltages: ");
        StringBuilder voltages = new StringBuilder();
        // voltageSupport is cast to byte, so only its low eight bits can be tested.
        if(ByteUtil.isBitSet((byte)voltageSupport, 1)) {
            voltages.append("5V ");
        }
        if(ByteUtil.isBitSet((byte)voltageSupport, 2)) {
            voltages.append("3V ");
        }
        if(ByteUtil.isBitSet((byte)voltageSupport, 3)) {
            voltages.append("1.8V");
        }
        voltageLine.append(voltages.toString().trim());
        w.println(voltageLine.toString());

        StringBuilder protocolLine = new StringBuilder();
        protocolLine.append(tab).append("Supported Protocols: ");
        StringBuilder protocols = new StringBuilder();

        // Only two positions are tested here, although protocolSupport keeps four bits.
        if(ByteUtil.isBitSet((byte)protocolSupport, 1)) {
            protocols.append("T=0 ");
        }
        if(ByteUtil.isBitSet((byte)protocolSupport, 2)) {
            protocols.append("T=1");
        }
        protocolLine.append(protocols.toString().trim());
        w.println(protocolLine.toString());

        w.println(tab + "Default ICC Clock Freq in KHz: " + defaultClockKhz);

        w.println(tab + "Max ICC Clock Freq in KHz: " + maxClockKhz);

        w.println(tab + "Num Supported Clock Frequencies: " + clockFrequencyCount);
        w.println(tab + "Default ICC I/O Data Rate in bps: " + defaultDataRate);
        w.println(tab + "Max ICC I/O Data Rate in bps: " + maxDataRate);
        w.println(tab + "Num Data Rates Supported: " + dataRateCount);
        w.println(tab + "Max IFSD supported for T=1: " + maxIfsd);

        StringBuilder syncLine = new StringBuilder();
        syncLine.append(tab).append("Supported Synchronous Protocols: ");
        StringBuilder syncNames = new StringBuilder();
        // Same build-and-trim pattern as the voltage line: "2-wire " and "3-wire " carry trailing
        // spaces that the trim removes when I2C is absent.
        if(ByteUtil.isBitSet((byte)syncProtocols, 1)) {
            syncNames.append("2-wire ");
        }
        if(ByteUtil.isBitSet((byte)syncProtocols, 2)) {
            syncNames.append("3-wire ");
        }
        if(ByteUtil.isBitSet((byte)syncProtocols, 3)) {
            syncNames.append("I2C");
        }
        syncLine.append(syncNames.toString().trim());
        w.println(syncLine.toString());

        // Printed in decimal, and it holds only the first byte of the mechanical field.
        w.println(tab + "dwMechanical: " + mechanicalFeatures);
        // describeFeatures returns lines joined by newlines. The first line is prefixed with the
        // field indent plus two spaces, and every newline is replaced by a newline plus
        // indent(tabLevel + 4), so the later lines are indented too.
        w.println(tab + "dwFeatures: " + "\n" + tab + "  " +
                describeFeatures().replace("\n", "\n" + ByteUtil.indent(tabLevel + 4)));
        w.println(tab + "Max CCID Message Length: " + maxMessageLength);
        w.println(tab + "Default Class Get Response: 0x" + ByteUtil.toHexString(defaultClassGetResponse));
        w.println(tab + "Class Envelope: 0x" + ByteUtil.toHexString(classEnvelope));
        w.println(tab + "LCD Layout: " + lcdLayout);
        w.println(tab + "PIN Support: " + pinSupport);
        w.println(tab + "Max Simultaneous Busy Slots: " + maxBusySlots);
    }

    public final long getDefaultClockKhz() {
        return defaultClockKhz;
    }

    public final long getMaxClockKhz() {
        return maxClockKhz;
    }

    public final int getClockFrequencyCount() {
        return clockFrequencyCount;
    }

    public final int getMaxDataRate() {
        return maxDataRate;
    }

    public final int getDataRateCount() {
        return dataRateCount;
    }

    public final int getMaxIfsd() {
        return maxIfsd;
    }

    /**
     * Overwrites the parsed maximum IFSD with 254 whatever the descriptor said; from then on
     * getMaxIfsd and printTo report 254.
     */
    public final void resetMaxIfsd() {
        this.maxIfsd = 254;
    }

    /**
     * Produces one line per tested flag in a fixed order: eight from features[0], three or four
     * from features[1] and two from features[2], so the result has 13 or 14 lines. features[3] is
     * never examined, and the final trim drops the trailing newline.
     */
    public final String describeFeatures() {
        StringBuilder description = new StringBuilder();

        // Inverted compared with the other checks: a clear bit 1 is what produces "No special
        // characteristics".
        if(!ByteUtil.isBitSet(features[0], 1))
            description.append("No special characteristics\n");
        else
            description.append("Interface has special characteristics\n");

        if(ByteUtil.isBitSet(features[0], 2))
            description.append("Automatic parameter configuration based on ATR data\n");
        else
            description.append("No automatic parameter configuration based on ATR data\n");

        if(ByteUtil.isBitSet(features[0], 3))
            description.append("Automatic activation of ICC on inserting\n");
        else
            description.append("No automatic activation of ICC on inserting\n");

        if(ByteUtil.isBitSet(features[0], 4))
            description.append("Automatic ICC voltage selection\n");
        else
            description.append("No automatic ICC voltage selection\n");

        if(ByteUtil.isBitSet(features[0], 5))
            description.append("Automatic ICC clock frequency change\n");
        else
            description.append("No automatic ICC clock frequency change\n");

        if(ByteUtil.isBitSet(features[0], 6))
            description.append("Automatic baud rate change\n");
        else
            description.append("No automatic baud rate change\n");

        if(ByteUtil.isBitSet(features[0], 7))
            description.append("Automatic parameters negotiation made by the CCID\n");
        else
            description.append("No automatic param negotiation made by the CCID\n");

        if(ByteUtil.isBitSet(features[0], 8))
            description.append("Automatic PPS made by the CCID\n");
        else
            description.append("No automatic PPS made by the CCID\n");

        if(ByteUtil.isBitSet(features[1], 1))
            description.append("CCID can set ICC in clock stop mode\n");
        else
            description.append("CCID can NOT set ICC in clock stop mode\n");

        if(ByteUtil.isBitSet(features[1], 2))
            description.append("NAD value other than 00 accepted (T=1 protocol in use)\n");
        else
            description.append("NAD value other than 00 NOT accepted (T=1 protocol in use)\n");

        if(ByteUtil.isBitSet(features[1], 3))
            description.append("Automatic IFSD exchange as first exchange (T=1 protocol in use)\n");
        else
            description.append("No automatic IFSD exchange as first exchange (T=1 protocol in use)\n");
        // Reported only when set; no line is written when the bit is clear.
        if(ByteUtil.isBitSet(features[1], 8))
            description.append("ICCD\n");

        // The exchange level is picked by priority: the first set bit among 1, 2 and 3 wins, so
        // with bits 1 and 3 both set it still reports TPDU level, and with none set it reports
        // character level.
        if(ByteUtil.isBitSet(features[2], 1))
            description.append("TPDU level exchanges with CCID\n");
        else if(ByteUtil.isBitSet(features[2], 2))
            description.append("Short APDU level exchange with CCID\n");
        else if(ByteUtil.isBitSet(features[2], 3))
            description.append("Short and Extended APDU level exchange with CCID\n");
        else
            description.append("Character level exchanges with CCID\n");

        // Bit 4 of features[2] is not tested.
        if(ByteUtil.isBitSet(features[2], 5))
            description.append("USB Wake up signaling supported on card insertion and removal\n");
        else
            description.append("USB Wake up signaling NOT supported\n");

        return description.toString().trim();
    }

    /**
     * Reverses a copy, so features keeps the wire order that describeFeatures relies on.
     */
    public final int getFeaturesValue() {
        byte[] featuresArray = new byte[4];
        System.arraycopy(this.features, 0, featuresArray, 0, 4);
        AndroidUtils.reverseInPlace(featuresArray);
        return ByteUtil.rangeToInt(featuresArray, 0, featuresArray.length);
    }

    /**
     * Returns the internal array, not a copy, so writing into it changes what describeFeatures and
     * getFeaturesValue report.
     */
    public final byte[] getFeatureBytes() {
        return features;
    }

    public final int getMaxMessageLength() {
        return maxMessageLength;
    }

    public final Set<Integer> getSupportedClockFrequencies() {
        return supportedClockFrequencies;
    }

    public final Set<Integer> getSupportedDataRates() {
        return supportedDataRates;
    }

    public final int getLcdLayout() {
        return lcdLayout;
    }

    @Override
    public final String toString() {
        // A PrintWriter over a StringWriter adds no buffering, so the text is complete without a
        // flush.
        StringWriter s = new StringWriter();
        printTo(new PrintWriter(s), 0);
        return s.toString();
    }
}
