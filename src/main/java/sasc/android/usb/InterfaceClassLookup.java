/*
 * Turns a USB class code into a display name for the descriptor dumps, such as the interface class
 * line that AlternateSetting.printTo writes.
 */
package sasc.android.usb;

/**
 * Names of the USB class codes (as assigned by usb.org) for device and interface classes.
 */
public final class InterfaceClassLookup {

    /**
     * Codes without an assigned class give "Unknown".
     */
    public static String describeClass(int classCode) {
        // Values are matched exactly as passed. Example: 0x0B gives Chip/SmartCard, while unlisted
        // codes such as 0x04 or 0x0C, and negative values, fall to the default.
        switch(classCode) {
            case 0x00: return "Defined at Interface level";
            case 0x01: return "Audio";
            case 0x02: return "Communications";
            case 0x03: return "Human Interface Device";
            case 0x05: return "Physical Interface Device";
            case 0x06: return "Imaging";
            case 0x07: return "Printer";
            case 0x08: return "Mass Storage";
            case 0x09: return "Hub";
            case 0x0A: return "CDC Data";
            case 0x0B: return "Chip/SmartCard";
            case 0x0D: return "Content Security";
            case 0x0E: return "Video";
            case 0x0F: return "Personal Healthcare";
            case 0x10: return "Audio/Video";
            case 0xDC: return "Diagnostic";
            case 0xE0: return "Wireless";
            case 0xEF: return "Miscellaneous Device";
            case 0xFE: return "Application Specific Interface";
            case 0xFF: return "Vendor Specific Class";
            default: return "Unknown";
        }
    }
}
