/*
 * Holds the result of reading a card, its answer-to-reset and the applications found, and writes
 * them as a text report. The application list is kept as given, not copied. So the AIP, AFL and
 * records that EmvSession fills in after the card is built show in dump only if dump runs after
 * those steps. Application names come from ReferenceDataLoader and tag names from DataTableLoader.
 * Both should be initialized first, or the report shows no application names and every tag as
 * "Unknown".
 */
package sasc.card;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;

import sasc.data.ReferenceDataLoader;
import sasc.emv.EmvApplication;
import sasc.emv.Tlv;
import sasc.util.ByteUtil;

/**
 * A card read by EmvSession: its ATR and its applications.
 */
public final class EmvCard {

    private final ATR atr;
    private final List<EmvApplication> applications;

    public EmvCard(byte[] atr, List<EmvApplication> applications) {
        // The raw bytes are wrapped in the javax.smartcardio ATR, whose getBytes gives them back
        // for the hex line of the dump.
        this.atr = new ATR(atr);
        this.applications = applications;
    }

    public ATR getAtr() {
        return atr;
    }

    public List<EmvApplication> getApplications() {
        return applications;
    }

    /** The ATR, then per application what the session found, records with their tag names. */
    public void dump(PrintWriter pw) {
        pw.println("ATR: " + ByteUtil.toHex(atr.getBytes()));
        pw.println("Applications: " + applications.size());
        for (EmvApplication app : applications) {
            // Null when no listed AID is a prefix of this one, and the bracketed name is then left
            // out.
            String name = ReferenceDataLoader.getApplicationName(app.getAid().getBytes());
            pw.println();
            pw.println("AID: " + app.getAid() + (name != null ? " (" + name + ")" : ""));
            pw.println("  EMV application: " + app.isEmvApplication());
            if (app.getLabel() != null) {
                pw.println("  Label: " + app.getLabel());
            }
            if (app.getPreferredName() != null) {
                pw.println("  Preferred name: " + app.getPreferredName());
            }
            if (app.getAip() != null) {
                pw.println("  AIP: " + ByteUtil.toHex(app.getAip()));
            }
            if (app.getAfl() != null) {
                pw.println("  AFL: " + ByteUtil.toHex(app.getAfl()));
            }
            // Records appear in the order they were read, each under its key such as "SFI 1 record
            // 2", with its objects indented four spaces.
            for (Map.Entry<String, List<Tlv>> record : app.getRecords().entrySet()) {
                pw.println("  " + record.getKey() + ":");
                Tlv.print(pw, record.getValue(), 4);
            }
        }
        // Flushed so that a buffered writer has passed on the whole report when dump returns.
        pw.flush();
    }
}
