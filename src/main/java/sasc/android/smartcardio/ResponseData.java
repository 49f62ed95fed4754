/*
 * Mutable pair of an int code and a byte-array payload.
 */
package sasc.android.smartcardio;

public final class ResponseData {
    public int code;
    
    public byte[] payload;
}
