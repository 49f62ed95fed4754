/*
 * Maps an application identifier to a display name by longest-prefix match over a table read by
 * initialize; before that, every lookup gives null.
 */
package sasc.data;

import java.util.ArrayList;
import java.util.List;

import sasc.util.ByteUtil;

/**
 * Application names by AID (aids.txt: AID hex, name). The longest listed AID that the card's AID
 * starts with gives the name.
 */
public final class ReferenceDataLoader {

    private static volatile List<String[]> applications = new ArrayList<String[]>();

    private ReferenceDataLoader() {
    }

    public static void initialize() {
        applications = DataTableLoader.readTable(ReferenceDataLoader.class, "aids.txt");
    }

    /** The application's name, or null when its AID is not listed. */
    public static String getApplicationName(byte[] aid) {
        String hex = ByteUtil.toHex(aid).replace(" ", "");
        String[] best = null;
        for (String[] row : applications) {
            // Example: rows "A000" and "A00001" are both prefixes of "A0000102", and the longer
            // "A00001" wins. On equal length the earlier row stays, because the test is strictly
            // greater.
            if (hex.startsWith(row[0]) && (best == null || row[0].length() > best[0].length())) {
                best = row;
            }
        }
        return best != null ? best[1] : null;
    }
}
