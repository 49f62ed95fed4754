/*
 * Names a card from its answer-to-reset by testing every row's regular expression against the
 * ATR's hex text. The rows come from a table read by initialize and are empty before it.
 */
package sasc.lookup;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import sasc.data.DataTableLoader;
import sasc.util.ByteUtil;

/**
 * Names cards by their ATR (atrs.txt: pattern, name). A pattern is a regular expression over the
 * ATR's hex text ("3B 8D 80 01 ..."), so ".." stands for any byte and ".*" for any rest.
 */
public final class AidMatcher {

    private static volatile List<String[]> atrs = new ArrayList<String[]>();

    private AidMatcher() {
    }

    public static void initialize() {
        atrs = DataTableLoader.readTable(AidMatcher.class, "atrs.txt");
    }

    /** The names of every pattern the ATR matches, or null when none does. */
    public static List<String> findMatches(byte[] atr) {
        String hex = ByteUtil.toHex(atr);
        List<String> names = new ArrayList<String>();
        for (String[] row : atrs) {
            // Pattern.matches needs the whole hex text to match, so a pattern without a trailing
            // .* must cover every byte; an invalid pattern throws PatternSyntaxException here.
            if (Pattern.matches(row[0], hex)) {
                names.add(row[1]);
            }
        }
        // Null rather than an empty list means no match, so callers must check for it.
        return names.isEmpty() ? null : names;
    }
}
