/*
 * PrintWriter that echoes each printed line to MainActivity with separator lines highlighted,
 * while still writing the plain line to the wrapped StringWriter.
 */
package sasc.android.smartcard;

public final class ConsolePrintWriter extends java.io.PrintWriter{
    
    MainActivity activity;

    public ConsolePrintWriter(final java.io.StringWriter stringWriter, final MainActivity activity) {
        super(stringWriter);
        this.activity = activity;
    }
    
    /** Prints the styled line to the activity, then to the underlying writer. */
    @Override
    public final void println(final String input) {
        final String separator = "------------------------------------------------";
        final android.text.style.CharacterStyle separatorStyle = new android.text.style.ForegroundColorSpan(0xff33b5e5);
        // Occurrences of the dashed separator get the colour span, and the rest of the line keeps
        // the default style.
        final CharSequence output = sasc.android.util.AndroidUtils.spanText(input, separator, new android.text.style.CharacterStyle[]{separatorStyle});
            
        // With no activity, the styled line is dropped but the unstyled input is still written to
        // the StringWriter.
        if(activity!=null)activity.printSpannedLine(output);
                
            super.println(input);
    }
}
