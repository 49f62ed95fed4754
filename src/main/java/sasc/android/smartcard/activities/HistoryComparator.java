/*
 * Orders ReaderInfo entries by name, descending, for the history list.
 */
package sasc.android.smartcard.activities;

import java.util.Comparator;

import sasc.android.smartcard.ReaderInfo;

final class HistoryComparator implements Comparator {
	final HistoryActivity activity;

	HistoryComparator(HistoryActivity historyActivity) {
		activity = historyActivity;
	}

	// Sorts entries by name in descending order
	public final int compare(Object obj, Object obj1) {
		ReaderInfo ri1 = (ReaderInfo) obj;
		ReaderInfo ri2 = (ReaderInfo) obj1;
		String s1 = ri1.name;
		String s2 = ri2.name;
		int result = s1.compareTo(s2);
		// Returns the opposite sign of compareTo: for names "b" and "a" the result is positive, so
		// -1 comes back and "b" sorts first.
		return result >= 0 ? ((result <= 0) ? 0 : -1) : 1;
	}
}
