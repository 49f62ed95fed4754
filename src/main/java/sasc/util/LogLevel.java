/*
 * Only ordinal order matters: LogManager compares ordinals, so reordering the constants changes
 * what gets filtered.
 */
package sasc.util;

/**
 * Log levels, from the most verbose. A writer set to a level prints that level and the ones after
 * it: ALL prints everything, INFO only the steps.
 */
public enum LogLevel {
    ALL,
    DEBUG,
    INFO
}
