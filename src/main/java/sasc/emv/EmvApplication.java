/*
 * Carries what was learned about one application. Its package-private fields are written directly
 * by EmvSession in the same package and read through the getters. The getters return the held
 * arrays and map themselves, so a caller changing them changes the application.
 */
package sasc.emv;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sasc.util.ByteUtil;

/**
 * One application on the card, filled in by EmvSession: from the directory or selection (AID,
 * label, preferred name, PDOL), from GET PROCESSING OPTIONS (AIP, AFL) and from its records.
 */
public final class EmvApplication {

    private final Aid aid;
    /**
     * Starts as the directory's label and is replaced by the FCI's label only when the selection
     * answer has one.
     */
    String label;
    String preferredName;
    /**
     * Null when the FCI has no PDOL; fillDol then gives empty data for GET PROCESSING OPTIONS.
     */
    byte[] pdol;
    byte[] aip;
    byte[] afl;
    boolean emvApplication;
    Pan pan;
    String cardholderName;
    /**
     * Insertion-ordered, so the dump lists records as they were read; a record read again under
     * the same key replaces the earlier one.
     */
    final Map<String, List<Tlv>> records = new LinkedHashMap<String, List<Tlv>>();

    public EmvApplication(byte[] aid) {
        this.aid = new Aid(aid);
    }

    public Aid getAid() {
        return aid;
    }

    public String getLabel() {
        return label;
    }

    public String getPreferredName() {
        return preferredName;
    }

    public byte[] getAip() {
        return aip;
    }

    public byte[] getAfl() {
        return afl;
    }

    /** True once GET PROCESSING OPTIONS succeeded. */
    public boolean isEmvApplication() {
        return emvApplication;
    }

    public Pan getPan() {
        return pan;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    /** The records read, by "SFI s record r", in reading order. */
    public Map<String, List<Tlv>> getRecords() {
        return records;
    }

    /** An application identifier; toString gives its hex. */
    public static final class Aid {
        private final byte[] bytes;

        /**
         * Package-private, so only code in this package creates one; the bytes are held as given.
         */
        Aid(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes;
        }

        @Override
        public String toString() {
            return ByteUtil.toHex(bytes);
        }
    }

    /** A primary account number as its digits. */
    public static final class Pan {
        private final String accountNumber;

        Pan(String accountNumber) {
            this.accountNumber = accountNumber;
        }

        public String getAccountNumber() {
            return accountNumber;
        }
    }
}
