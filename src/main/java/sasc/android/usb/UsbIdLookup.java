/*
 * load parses the list into fresh maps and only then swaps them in, so lookups never see a map
 * that is still being filled. Until load runs, every lookup gives an empty string. The get methods
 * read the volatile maps without locking, and the hex-string variants parse their arguments first.
 */
package sasc.android.usb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import sasc.android.smartcard.DebugLog;

/**
 * Vendor and product names from a gzipped file in the usb.ids format: a vendor line is four hex
 * digits, two spaces and the name, and the vendor's products follow on lines indented by one tab.
 * Comments (#), interface lines (two tabs) and the other sections (C classes, L languages, ...)
 * are skipped. Unknown IDs give "".
 */
public final class UsbIdLookup {
    private static volatile Map<Integer, String> vendors = new HashMap<>();
    /** Keyed by vendorId << 16 | productId. */
    private static volatile Map<Integer, String> products = new HashMap<>();

    /**
     * Replaces the loaded names and closes the stream. A read error keeps the names read so far.
     */
    public static void load(InputStream in) {
        Map<Integer, String> vendorNames = new HashMap<>();
        Map<Integer, String> productNames = new HashMap<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(in), "UTF-8"));
            // Vendor of the last top-level line, or -1 after a section header or other non-vendor
            // line, so the indented entries under it are dropped.
            int vendor = -1;
            String line;
            while((line = reader.readLine()) != null) {
                // Tested before the single-tab case, which two tabs would also match.
                if(line.startsWith("#") || line.startsWith("\t\t")) {
                    continue;
                }
                if(line.startsWith("\t")) {
                    // Example: a tab, 0001, two spaces and Reader gives product 0x0001, and
                    // substring(7) on the full line skips the tab, four digits and two spaces.
                    int product = parseId(line.substring(1));
                    if(vendor != -1 && product != -1) {
                        // Example key: vendor 0x076B and product 0x3021 give 0x076B3021.
                        productNames.put(vendor << 16 | product, line.substring(7).trim());
                    }
                    continue;
                }
                // Any other top-level line starts a vendor, or a section whose entries are skipped.
                vendor = parseId(line);
                if(vendor != -1) {
                    // substring(6) skips the four digits and two spaces.
                    vendorNames.put(vendor, line.substring(6).trim());
                }
            }
        } catch (IOException e) {
            DebugLog.logError("UsbIdLookup.load: " + e);
        } finally {
            try {
                // Closing the reader also closes the wrapped streams and in; if the GZIP header
                // could not be read, in is closed directly.
                if(reader != null) reader.close(); else in.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
        // vendors is assigned before products, so a lookup between the two assignments may pair
        // new vendor names with old product names.
        vendors = vendorNames;
        products = productNames;
    }

    /**
     * The ID at the start of an entry ("076b  OmniKey AG"), or -1 when the line is no entry.
     */
    private static int parseId(String entry) {
        // Example: the class line "C 00  Defined" passes the spacing test, then parseInt fails on
        // "C 00" and the result is -1.
        if(entry.length() < 7 || !entry.startsWith("  ", 4)) {
            return -1;
        }
        try {
            return Integer.parseInt(entry.substring(0, 4), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String getVendorName(int vendorId) {
        String name = vendors.get(vendorId);
        return name != null ? name : "";
    }

    public static String getProductName(int vendorId, int productId) {
        String name = products.get(vendorId << 16 | productId);
        return name != null ? name : "";
    }

    /**
     * Takes the vendor ID as hex digits, e.g. "076B".
     */
    public static String lookupVendorName(String vendorHex) {
        // Non-hex text throws NumberFormatException; a valid ID missing from the tables gives an
        // empty string.
        return getVendorName(Integer.parseInt(vendorHex, 16));
    }

    public static String lookupProductName(String vendorHex, String productHex) {
        return getProductName(Integer.parseInt(vendorHex, 16), Integer.parseInt(productHex, 16));
    }

    public static String lookupProductNameById(int vendorId, int productId) {
        return getProductName(vendorId, productId);
    }
}
