/*
 * Collects static helpers: XOR and table-driven 16-bit checksums over byte arrays, a reversed
 * 4-byte integer read, span styling over a text range, typed reading of SharedPreferences,
 * reflection calls that turn failures into null or a default, UI-thread posting of dialogs and
 * toasts, and a check for the debug signing certificate. The methods are independent and share no
 * mutable state; crcTable is filled once in the static initializer before calculateCrc can run.
 */
package sasc.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import sasc.android.smartcard.DebugLog;
import sasc.util.ByteUtil;

public final class AndroidUtils {

    /**
     *
     * Warning: Don't use this for cryptographic purposes!
     *
     * @param rawData raw bytes
     * @param len length to process
     * @return XOR of the first len bytes
     */
    public static byte calculateLrc(byte[] rawData, int len) {
        byte cs = 0;
        // XORs each byte into cs and the compound assignment narrows back to byte, so {0x12, 0x34}
        // gives 0x26, len 0 gives 0, and a len past the array end throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < len; ++i) {
            cs ^= rawData[i + 0] & 0xFF;
            cs &= 0xFF;
        }
        DebugLog.logDebug("calculateLRC returns 0x" + ByteUtil.byteToHex(cs));
        return cs;
    }

    /**
     * Lookup table for calculateCrc, indexed by one byte value from 0 to 255; each entry fits in
     * 16 bits.
     */
    static int[] crcTable;

    static {
        crcTable = new int[]{
                0x0000,	0x1189,	0x2312,	0x329B,	0x4624,	0x57AD,	0x6536,	0x74BF,
                0x8C48,	0x9DC1,	0xAF5A,	0xBED3,	0xCA6C,	0xDBE5,	0xE97E,	0xF8F7,
                0x1081,	0x0108,	0x3393,	0x221A,	0x56A5,	0x472C,	0x75B7,	0x643E,
                0x9CC9,	0x8D40,	0xBFDB,	0xAE52,	0xDAED,	0xCB64,	0xF9FF,	0xE876,
                0x2102,	0x308B,	0x0210,	0x1399,	0x6726,	0x76AF,	0x4434,	0x55BD,
                0xAD4A,	0xBCC3,	0x8E58,	0x9FD1,	0xEB6E,	0xFAE7,	0xC87C,	0xD9F5,
                0x3183,	0x200A,	0x1291,	0x0318,	0x77A7,	0x662E,	0x54B5,	0x453C,
                0xBDCB,	0xAC42,	0x9ED9,	0x8F50,	0xFBEF,	0xEA66,	0xD8FD,	0xC974,
                0x4204,	0x538D,	0x6116,	0x709F,	0x0420,	0x15A9,	0x2732,	0x36BB,
                0xCE4C,	0xDFC5,	0xED5E,	0xFCD7,	0x8868,	0x99E1,	0xAB7A,	0xBAF3,
                0x5285,	0x430C,	0x7197,	0x601E,	0x14A1,	0x0528,	0x37B3,	0x263A,
                0xDECD,	0xCF44,	0xFDDF,	0xEC56,	0x98E9,	0x8960,	0xBBFB,	0xAA72,
                0x6306,	0x728F,	0x4014,	0x519D,	0x2522,	0x34AB,	0x0630,	0x17B9,
                0xEF4E,	0xFEC7,	0xCC5C,	0xDDD5,	0xA96A,	0xB8E3,	0x8A78,	0x9BF1,
                0x7387,	0x620E,	0x5095,	0x411C,	0x35A3,	0x242A,	0x16B1,	0x0738,
                0xFFCF,	0xEE46,	0xDCDD,	0xCD54,	0xB9EB,	0xA862,	0x9AF9,	0x8B70,
                0x8408,	0x9581,	0xA71A,	0xB693,	0xC22C,	0xD3A5,	0xE13E,	0xF0B7,
                0x0840,	0x19C9,	0x2B52,	0x3ADB,	0x4E64,	0x5FED,	0x6D76,	0x7CFF,
                0x9489,	0x8500,	0xB79B,	0xA612,	0xD2AD,	0xC324,	0xF1BF,	0xE036,
                0x18C1,	0x0948,	0x3BD3,	0x2A5A,	0x5EE5,	0x4F6C,	0x7DF7,	0x6C7E,
                0xA50A,	0xB483,	0x8618,	0x9791,	0xE32E,	0xF2A7,	0xC03C,	0xD1B5,
                0x2942,	0x38CB,	0x0A50,	0x1BD9,	0x6F66,	0x7EEF,	0x4C74,	0x5DFD,
                0xB58B,	0xA402,	0x9699,	0x8710,	0xF3AF,	0xE226,	0xD0BD,	0xC134,
                0x39C3,	0x284A,	0x1AD1,	0x0B58,	0x7FE7,	0x6E6E,	0x5CF5,	0x4D7C,
                0xC60C,	0xD785,	0xE51E,	0xF497,	0x8028,	0x91A1,	0xA33A,	0xB2B3,
                0x4A44,	0x5BCD,	0x6956,	0x78DF,	0x0C60,	0x1DE9,	0x2F72,	0x3EFB,
                0xD68D,	0xC704,	0xF59F,	0xE416,	0x90A9,	0x8120,	0xB3BB,	0xA232,
                0x5AC5,	0x4B4C,	0x79D7,	0x685E,	0x1CE1,	0x0D68,	0x3FF3,	0x2E7A,
                0xE70E,	0xF687,	0xC41C,	0xD595,	0xA12A,	0xB0A3,	0x8238,	0x93B1,
                0x6B46,	0x7ACF,	0x4854,	0x59DD,	0x2D62,	0x3CEB,	0x0E70,	0x1FF9,
                0xF78F,	0xE606,	0xD49D,	0xC514,	0xB1AB,	0xA022,	0x92B9,	0x8330,
                0x7BC7,	0x6A4E,	0x58D5,	0x495C,	0x3DE3,	0x2C6A,	0x1EF1,	0x0F78,
        };
    }

    /**
     * Warning: Don't use this for cryptographic purposes!
     *
     * @param buffer data
     * @param len length to process
     * @return 16-bit checksum
     */
    public static byte[] calculateCrc(byte[] buffer, int len) {
        // Starts at all ones, so len 0 returns {0xFF, 0xFF}.
        short crc = (short)0xffff;

        for (int i=0;i<len; ++i){
            // Each step indexes the table with the low byte of crc XOR the data byte, then XORs in
            // the old high byte shifted down; masking with 0xff after the shift drops the sign
            // bits the short picks up when widened to int.
            crc = (short)(crcTable[(crc ^ buffer[0 + i]) & 0xff] ^
                    ((crc >> 8) & 0xff));
        }
        // The result is written high byte first.
        byte[] crcb = new byte[2];
        crcb[0] = (byte)((crc >> 8) & 0xff);
        crcb[1] = (byte)(crc & 0xff);
        DebugLog.logDebug("calculateCRC returns " + ByteUtil.bytesToHex(crcb));
        return crcb;
    }

    /**
     *
     * @param buf bytes
     * @param idx index to the first byte to read
     * @return integer interpretation of 4 bytes starting at idx
     */
    public static int readInt(final byte[] buf, int idx) {
        // Returns -1 unless all four bytes idx through idx+3 lie inside buf; with a 4-byte buf
        // only idx 0 passes.
        if ((idx + 3) >= buf.length) {
            return -1;
        }
        // The bytes are reversed, so ByteUtil.byteArrayToInt receives buf[idx + 3] first and
        // buf[idx] last.
        byte[] reverse = new byte[]{
                buf[idx + 3],
                buf[idx + 2],
                buf[idx + 1],
                buf[idx + 0],
        };
        return ByteUtil.byteArrayToInt(reverse, 0, reverse.length);
    }

    /**
     * Applies the styles from the first to the end of the last occurrence of matcher.
     * @param charSequence text to format
     * @param matcher text to look for
     * @param styleSpans style to apply
     * @return the styled text, or the given text if matcher is not found
     */
    public static CharSequence spanText(CharSequence charSequence, final String matcher, CharacterStyle... styleSpans) {
        final int matcherLen = matcher.length();


        // For "a-b-c" and "-", start is 1; the loop finds 3 next, then nothing from 4, so end
        // becomes 4 after adding matcherLen and the span covers "-b-".
        int start = TextUtils.indexOf(charSequence, matcher);
        int end = start;
        while (end >= 0) {
            // Searching from just past the previous match counts only non-overlapping occurrences.
            int next = TextUtils.indexOf(charSequence, matcher, end + matcherLen);
            // An empty matcher is found where the search starts, so it ends the loop too.
            if (next == -1 || next == end) {
                break;
            }
            end = next;
        }
        // When matcher is absent, start and end are both -1 before this, and the start check below
        // returns the text unchanged.
        end += matcherLen;

        if (start >= 0 && end >= 0) {
            // The builder keeps any spans already on charSequence, and every style gets the same
            // range.
            SpannableStringBuilder buffer = new SpannableStringBuilder(charSequence);
            for (CharacterStyle styleSpan : styleSpans) {
                buffer.setSpan(styleSpan, start, end, 0);
            }

            end = TextUtils.indexOf(buffer, matcher, end);

            charSequence = buffer;
        }
        return charSequence;
    }

    /**
     * Reads a stored value, trying String, int, float, boolean and long in turn.
     *
     * @param sharedPreferences preferences to read from
     * @param key key of the value
     * @return the stored value, or null if the key is null or not present
     */
    public static Object readPreference(SharedPreferences sharedPreferences, final String key) {
        // Because the key is known to exist, each getter below either returns the stored value or
        // throws ClassCastException for a different type, never its default.
        if (key == null || !sharedPreferences.contains(key)) {
            return null;
        }

        //SharedPreferences does not support loading of arbitrary objects - only primitives

        Object o = null;

        // Each failed getter passes on to the next type; if all five fail, as for a stored string
        // set, o stays null.
        try {
            o = sharedPreferences.getString(key, null);
        } catch (ClassCastException cce) {
            try {
                o = sharedPreferences.getInt(key, -1);
            } catch (ClassCastException cce2) {
                try {
                    o = sharedPreferences.getFloat(key, -1.0f);
                } catch (ClassCastException cce3) {
                    try {
                        o = sharedPreferences.getBoolean(key, false);
                    } catch (ClassCastException cce4) {
                        try {
                            o = sharedPreferences.getLong(key, -1L);
                        } catch (ClassCastException cce5) {
                        }
                    }
                }
            }
        }

        return o;
    }



    public static Object invokeNoArgMethod(Object obj, String methodName) {
        Object result = null;
        if (obj == null) {
            return null;
        }

        Class clazz = obj.getClass();
        Method method = null;
        try {
            // getDeclaredMethod sees only methods declared by the runtime class itself, not
            // inherited ones; setAccessible lets private ones be called.
            method = clazz.getDeclaredMethod(methodName);
            method.setAccessible(true);
            // invoke returns null for a void method, so callers cannot tell that apart from a
            // failed lookup or call, which also returns null.
            result = method.invoke(obj);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (ClassCastException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }

        return result;
    }

    public static Object getStaticField(String className, String fieldName, final Object defaultValue) {
        Object result = defaultValue;

        // A null or empty class name returns null, not defaultValue.
        if (className == null || className.isEmpty()) {
            return null;
        }

        try {
            Class clazz = Class.forName(className);

            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            // Passing null as the target makes an instance field throw NullPointerException, so
            // only static fields yield a value; other fields, and a null fieldName, give
            // defaultValue.
            result = field.get(null);
        } catch (ClassNotFoundException e) {
            return defaultValue;
        } catch (NullPointerException e) {
            return defaultValue;
        } catch (NoSuchFieldException e) {
            return defaultValue;
        } catch (IllegalAccessException e) {
            return defaultValue;
        } catch (ClassCastException e) {
            return defaultValue;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
        return result;
    }


    public static Object invokeStaticMethod(String className, String methodName, final Object... args) {
        Object result = null;
        try {

            // Parameter types come from the arguments' runtime classes, so every element of args
            // must be non-null, and a method declared with int or a supertype will not match an
            // Integer or subclass argument and gives null.
            Class[] argClasses = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                argClasses[i] = args[i].getClass();
            }

            Class clazz = Class.forName(className);

            Method method = clazz.getDeclaredMethod(methodName, argClasses);
            method.setAccessible(true);
            //return value
            result = method.invoke(null, args);

        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (ClassCastException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        return result;
    }


    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Captures the full printed trace, including any causes, as one string.
        t.printStackTrace(pw);
        return sw.toString();
    }


    public static void showMessage(Activity activity, String message) {
        showTitledMessage(activity, message, null);
    }

    /**
     * runOnUiThread lets this be called from any thread; a null activity does nothing and a null
     * title leaves the dialog untitled.
     */
    public static void showTitledMessage(Activity activity, String message, String title) {
        if (activity != null) {
            activity.runOnUiThread(new DialogTask(activity, title, message));
        }
    }

    public static void showToast(Activity activity, String message) {
        if (activity != null) {
            activity.runOnUiThread(new ToastTask(activity, message));
        }
    }

    public static void reverseInPlace(byte[] data) {
        if (data != null) {
            // Swaps from both ends toward the middle: {1, 2, 3} becomes {3, 2, 1}, the middle
            // element of an odd length stays put, and null is ignored.
            for (int i = 0, j = data.length - 1; j > i; i++, j--) {
                byte tmp = data[j];
                data[j] = data[i];
                data[i] = tmp;
            }
        }
    }

    private static final X500Principal debugCertPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");


    /**
     * Checks whether the app is signed with the Android debug certificate.
     *
     * @param context context of the app
     * @return true if a signing certificate has the debug subject
     */
    public static boolean isDebugSigned(Context context) {
        boolean isDebug = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            // Each signature is parsed as an X.509 certificate and the loop stops at the first
            // debug subject, so the result is true when any certificate matches.
            for (int i = 0; i < packageInfo.signatures.length; i++) {
                Signature signature = packageInfo.signatures[i];

                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                X509Certificate x509Cert= (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                X500Principal subject = x509Cert.getSubjectX500Principal();

                isDebug = subject.equals(debugCertPrincipal);

                if (isDebug) {
                    break;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package or an unparseable certificate counts as not debug-signed.
            isDebug = false;
        } catch (CertificateException e) {
            isDebug = false;
        }
        return isDebug;
    }

}
