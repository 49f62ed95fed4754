/*
 * Names the card transport protocols; each prints as its conventional label, and ANY prints as an
 * asterisk.
 */
package sasc.android.smartcardio;

public enum ProtocolType {

    T_0("T=0"),
    T_1("T=1"),
    T_CL("T=CL"), 
    ANY("*");

    String label;

    ProtocolType(String str) {
        this.label = str;
    }
    
    @Override
    public String toString() {
        return label;
    }

}
