/*
 * Feeds DeviceDescriptor.fromBytes raw USB descriptors laid back to back (device, configuration,
 * interface, CCID class, endpoints) and checks the tree it builds and the text of toString.
 * Configurations are keyed by bConfigurationValue, interfaces by a key that also carries the
 * alternate setting. Only fullSample loads the USB id list that supplies vendor and product names.
 */
package sasc.android.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sasc.android.smartcard.R;
import sasc.util.ByteUtil;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DescriptorParsingTest {

    /**
     * Vendor 076B and product 3021 read little-endian from 6b 07 21 30; string indexes 1 and 2
     * name manufacturer and product.
     */
    private static final String DEVICE = "12 01 00 02 00 00 00 08 6b 07 21 30 02 03 01 02 00 01";
    /**
     * wTotalLength 5d (93) = 9 configuration + 9 interface + 54 CCID + 3 × 7 endpoint bytes;
     * bConfigurationValue is 1.
     */
    private static final String CONFIG = "09 02 5d 00 01 01 03 a0 32";
    /**
     * Interface 0, alternate 0, three endpoints, class 0B.
     */
    private static final String INTERFACE = "09 04 00 00 03 0b 00 00 00";
    /**
     * CCID class descriptor: 0x36 = 54 bytes of type 21, fields little-endian.
     */
    private static final String CCID = "36 21 00 01 00 07 03 00 00 00 c0 12 00 00 40 1f 00 00 04 00 2a 00 00 e7 4c 06 00 6a"
            + " fe 00 00 00 07 00 00 00 00 00 00 00 b2 07 02 00 0f 01 00 00 ff ff 00 00 00 01";
    /**
     * Interrupt IN 83, bulk IN 84 and bulk OUT 05, kept in this order.
     */
    private static final String ENDPOINTS = "07 05 83 03 08 00 18 07 05 84 02 40 00 00 07 05 05 02 40 00 00";

    private static AlternateSetting onlyInterface(DeviceDescriptor device, int key) {
        assertEquals(1, device.getConfigurations().size());
        // get(1) is the bConfigurationValue, not a list index, since only one configuration
        // exists.
        return device.getConfigurations().get(1).getInterfaces().get(key);
    }

    /** An OMNIKEY CardMan 3121 as read from the device: the reader the scanner sets up. */
    @Test
    public void fullSample() {
        UsbIdLookup.load(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.usb_ids_gz));
        DeviceDescriptor device = DeviceDescriptor.fromBytes(ByteUtil.hexToBytes(DEVICE + CONFIG + INTERFACE + CCID + ENDPOINTS));

        AlternateSetting ccidInterface = onlyInterface(device, 0);
        assertEquals(1, device.getConfigurations().get(1).getInterfaces().size());
        assertEquals(3, ccidInterface.getEndpoints().size());
        // The third endpoint, address 05, has number 5.
        assertEquals(5, ccidInterface.getEndpoints().get(2).getEndpointNumber());
        CcidDescriptor ccid = ccidInterface.getCcidDescriptor();
        // dwMaxCCIDMessageLength 0f 01 00 00 = 0x10F = 271; dwMaxIFSD fe 00 00 00 = 254;
        // dwFeatures b2 07 02 00 = 0x207B2, whose 0x20000 bit is the short APDU level exchange
        // named below.
        assertEquals(271, ccid.getMaxMessageLength());
        assertEquals(254, ccid.getMaxIfsd());
        assertEquals(0x207B2, ccid.getFeaturesValue());
        assertEquals(1, device.getManufacturerIndex());
        assertEquals(2, device.getProductIndex());

        String text = device.toString();
        assertTrue(text, text.contains("VendorID: 0x076B OmniKey AG"));
        assertTrue(text, text.contains("ProductID: 0x3021 CardMan 3121"));
        assertTrue(text, text.contains("Class code: 0x0B (Chip/SmartCard)"));
        assertTrue(text, text.contains("Short APDU level exchange with CCID"));
        // An unknown product gives an empty name, not null.
        assertEquals("", UsbIdLookup.getProductName(0x076B, 0x9999));
        assertEquals("Gemalto (was Gemplus)", UsbIdLookup.lookupVendorName("08E6"));
    }

    /**
     * A second alternate setting of interface 0 goes under 1000 with its own endpoints and no CCID
     * descriptor; descriptors nobody interprets (an interface association at configuration level,
     * a HID class descriptor, a zero length one) are kept aside and the scan goes on behind them.
     */
    @Test
    public void repeatedInterfaceAndUnknownDescriptors() {
        String association = "08 0b 00 02 0b 00 00 00";
        String hid = "09 21 11 01 00 01 22 20 00";
        // Interface 0, alternate 1, two endpoints, string index 5, then a zero-length descriptor
        // (00 24) the parser steps over.
        String alternate = "09 04 00 01 02 0b 00 00 05" + " 00 24" + "07 05 86 02 40 00 00 07 05 07 02 40 00 00";
        DeviceDescriptor device = DeviceDescriptor.fromBytes(ByteUtil.hexToBytes(
                DEVICE + CONFIG + association + INTERFACE + hid + CCID + ENDPOINTS + alternate));

        Map<Integer, AlternateSetting> interfaces = device.getConfigurations().get(1).getInterfaces();
        assertEquals(2, interfaces.size());
        AlternateSetting first = interfaces.get(0);
        assertEquals(3, first.getEndpoints().size());
        assertNotNull(first.getCcidDescriptor());
        AlternateSetting second = interfaces.get(1000);
        assertEquals(2, second.getEndpoints().size());
        // Index 1 is the second endpoint, address 07.
        assertEquals(7, second.getEndpoints().get(1).getEndpointNumber());
        assertNull(second.getCcidDescriptor());
        assertEquals(5, second.getInterfaceNameIndex());

        second.setInterfaceName("CCID (alt)");
        String text = device.toString();
        assertTrue(text, text.contains("Type: 0x0B Interface Association"));
        assertTrue(text, text.contains("Type: 0x21 HID"));
        // Data shows only the bytes after length and type.
        assertTrue(text, text.contains("Data: 11 01 00 01 22 20 00"));
        assertTrue(text, text.contains("Interface String Descriptor Index: 5 CCID (alt)"));
    }

    @Test
    public void malformedInput() {
        assertNull(DeviceDescriptor.fromBytes(new byte[0]));
        // Shorter than the 18-byte device descriptor.
        assertNull(DeviceDescriptor.fromBytes(ByteUtil.hexToBytes("05 01 00 02 00")));
        // Right length, but type 02 instead of 01.
        assertNull(DeviceDescriptor.fromBytes(ByteUtil.hexToBytes("12 02 00 02 00 00 00 08 6b 07 21 30 02 03 01 02 00 01")));

        // an interface cut short inside its header is dropped, the configuration is kept
        DeviceDescriptor cut = DeviceDescriptor.fromBytes(ByteUtil.hexToBytes(DEVICE + CONFIG + "09 04 00 00 03"));
        assertEquals(0, cut.getConfigurations().get(1).getInterfaces().size());

        // a length past the end takes what is left; a length below 2 still moves on
        DeviceDescriptor overlong = DeviceDescriptor.fromBytes(ByteUtil.hexToBytes(DEVICE + CONFIG + INTERFACE + "00 05 40 24 01 02"));
        AlternateSetting ccidInterface = onlyInterface(overlong, 0);
        // No endpoint descriptors follow, so the interface has none.
        assertEquals(0, ccidInterface.getEndpoints().size());
        assertTrue(overlong.toString(), overlong.toString().contains("Data: 01 02"));
    }
}
