/*
 * Constant reader control codes, each computed once at class load from a small code number; the
 * class holds no other state and cannot be instantiated.
 */
package sasc.control;

/**
 * PC/SC control codes as pcsc-lite builds them: SCARD_CTL_CODE(code) = 0x42000000 + code. The
 * part 10 feature codes use the class 2 magic 0x330000 plus the feature tag.
 */
public final class ControlCodes {

    private ControlCodes() {
    }

    /**
     * Example: code 3400 is 0xD48, giving 0x42000D48, and the part 10 PIN code 0x330000 + 0x06
     * gives 0x42330006.
     */
    private static int scardCtlCode(int code) {
        return 0x42000000 + code;
    }

    /** IOCTL_SMARTCARD_VENDOR_IFD_EXCHANGE: the reader's escape. */
    public static final int ESCAPE = scardCtlCode(1);
    /** Vendor data read and write: this library's own codes, next to the escape. */
    public static final int DATA_READ = scardCtlCode(2);
    public static final int DATA_WRITE = scardCtlCode(3);
    /** CM_IOCTL_GET_FEATURE_REQUEST (PC/SC part 10). */
    public static final int GET_FEATURE_REQUEST = scardCtlCode(3400);
    /** IOCTL_CCID_ESCAPE. */
    public static final int CCID_ESCAPE = scardCtlCode(3500);
    /** FEATURE_VERIFY_PIN_DIRECT (tag 0x06). */
    public static final int PIN_VERIFY = scardCtlCode(0x330000 + 0x06);
    /** FEATURE_GET_TLV_PROPERTIES (tag 0x12). */
    public static final int GET_TLV_PROPERTIES = scardCtlCode(0x330000 + 0x12);
}
