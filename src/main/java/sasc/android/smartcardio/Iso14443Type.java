/*
 * ISO 14443 card types whose toString returns the label stored for each constant.
 */
package sasc.android.smartcardio;

public enum Iso14443Type {
    A("A"), B("B"), UNKNOWN("");
    String label;

    Iso14443Type(String s) {
        label = s;
    }

    @Override
    public String toString() {
        return label;
    }
}
