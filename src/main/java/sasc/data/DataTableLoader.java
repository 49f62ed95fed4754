/*
 * Loads the data element table into a tag-keyed map and answers name and format lookups from it.
 * readTable is also the shared reader for the other tab-separated tables. Until initialize has
 * run, every lookup gives the defaults "Unknown" and "b".
 */
package sasc.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The EMV data element table (tags.txt: tag, format, name, tab separated): names for the dump and
 * formats for filling data object lists.
 */
public final class DataTableLoader {

    /**
     * Replaced whole by initialize rather than filled in place, so a reader on another thread sees
     * either the empty map or the complete new one. Each value is {format, name}, in that order.
     */
    private static volatile Map<Integer, String[]> elements = new HashMap<Integer, String[]>();

    private DataTableLoader() {
    }

    public static void initialize() {
        Map<Integer, String[]> map = new HashMap<Integer, String[]>();
        for (String[] row : readTable(DataTableLoader.class, "tags.txt")) {
            // The tag column is hex, so "9F38" becomes 0x9F38, matching how Tlv keys its tags. A
            // row with fewer than three columns throws, and a repeated tag keeps its last row.
            map.put(Integer.parseInt(row[0], 16), new String[]{row[1], row[2]});
        }
        elements = map;
    }

    /** The element's name, or "Unknown". */
    public static String getName(int tag) {
        String[] element = elements.get(tag);
        return element != null ? element[1] : "Unknown";
    }

    /** The element's format (b, n, cn, an, ans); "b" when unknown. */
    public static String getFormat(int tag) {
        String[] element = elements.get(tag);
        return element != null ? element[0] : "b";
    }

    /**
     * Reads a tab-separated table resource beside the class; blank lines and lines starting with #
     * are skipped.
     */
    public static List<String[]> readTable(Class<?> owner, String resource) {
        List<String[]> rows = new ArrayList<String[]>();
        InputStream in = owner.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Missing table " + resource);
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose very first character is # count as comments; a line with spaces
                // before the # is split as data.
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\t"));
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new IllegalStateException("Reading table " + resource + " failed", e);
        }
        return rows;
    }
}
