/*
 * Sends messages to Android logcat under the AndroidEMV tag, each channel with its own prefix.
 * When a preference holds one specific value, it also prints them on MainActivity.
 */
package sasc.android.smartcard;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import sasc.android.util.AndroidUtils;

/** Logging helpers that also mirror output to MainActivity when enabled. */
public final class DebugLog {

    public static void logBt( final Object str){
    	if(isLogBufferEnabled()) MainActivity.getInstance().printSpannedLine("[bt] " + str);
        Log.d("AndroidEMV", "[bt] " + str);
    }
    
    /**
     * Reads the preference on every call; returns false when no MainActivity instance exists, so
     * logging still works before the UI starts, and the default "0000" never matches.
     */
    private static boolean isLogBufferEnabled(){
        if (MainActivity.getInstance() != null){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance());
            final String logBuffer = preferences.getString("log_buffer", "0000");
            // Mirror to the activity only for this preference value
            return "88591".equals(logBuffer);            
        }
        return false;
    }
    
    public static void logUsb( final Object str){
    	if(isLogBufferEnabled()) MainActivity.getInstance().printSpannedLine("[usb] " + str);
        Log.d("AndroidEMV", "[usb] " + str);
    }
    
    public static void logCcid( final Object str){
    	if(isLogBufferEnabled()) MainActivity.getInstance().printSpannedLine("[ccid] " + str);
        Log.d("AndroidEMV", "[ccid] " + str);
    }
    
    public static void logVerbose( final Object str){
    	// Verbose messages go only to logcat and are never mirrored.
    	Log.v("AndroidEMV", str + "");
    }
    
    public static void logDebug(final Object str){
    	// Concatenating with "" turns a null argument into the text "null" rather than failing.
    	if(isLogBufferEnabled()) MainActivity.getInstance().printSpannedLine(str + "");
    	Log.d("AndroidEMV", str + "");
    }

    public static void log(final Object str){
    	logDebug(str);
    }

    public static void logException(final Throwable t){
    	// The whole stack trace is turned into one string and logged at error level.
    	logError(AndroidUtils.stackTraceToString(t));
    }

    public static void logError(final Object str){
    	if(isLogBufferEnabled()) MainActivity.getInstance().printSpannedLine(str + "");
    	Log.e("AndroidEMV", str + "");
    }
}
