/*
 * Holds one global writer and threshold shared by every caller. Setters only stage values under
 * the class lock; log reads the volatile fields without locking. Until configure has run with a
 * non-null writer, writer is null and every message is dropped.
 */
package sasc.util;

import java.io.PrintWriter;

/**
 * The library's log. setWriter and setLevel are staged; configure makes them effective. Lines go
 * out through println(String) only, so a writer that overrides just that method sees every line.
 */
public final class LogManager {

    private static PrintWriter pendingWriter;
    private static LogLevel pendingLevel = LogLevel.INFO;
    private static volatile PrintWriter writer;
    private static volatile LogLevel level = LogLevel.INFO;

    private LogManager() {
    }

    public static synchronized void setWriter(PrintWriter w) {
        pendingWriter = w;
    }

    public static synchronized void setLevel(LogLevel l) {
        pendingLevel = l;
    }

    public static synchronized void configure() {
        writer = pendingWriter;
        level = pendingLevel;
    }

    /** Logs at INFO. */
    public static void log(String message) {
        log(LogLevel.INFO, message);
    }

    public static void log(LogLevel messageLevel, String message) {
        // The writer is read once into a local, so a concurrent configure cannot swap it between
        // the null check and the println.
        PrintWriter w = writer;
        // A message passes when its ordinal is at least the threshold's: at INFO (2), DEBUG (1) is
        // dropped and INFO is printed.
        if (w != null && messageLevel.ordinal() >= level.ordinal()) {
            w.println(message);
            w.flush();
        }
    }
}
