/*
 * LogManager holds writer and level statically and setLevel takes effect only at configure, so the
 * test restores both at the end for other tests.
 */
package sasc.util;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class LogManagerTest {

    @Test
    public void levelFilterAppliesOnConfigure() {
        StringWriter out = new StringWriter();
        LogManager.setWriter(new PrintWriter(out));
        LogManager.setLevel(LogLevel.INFO);
        // Dropped, as are the DEBUG line under INFO and the ALL line under DEBUG.
        LogManager.log(LogLevel.DEBUG, "not yet configured");
        LogManager.configure();
        LogManager.log("step");
        LogManager.log(LogLevel.DEBUG, "--> command");
        LogManager.setLevel(LogLevel.DEBUG);
        LogManager.configure();
        LogManager.log(LogLevel.DEBUG, "<-- answer");
        LogManager.log(LogLevel.ALL, "tlv detail");
        // Line separators normalised so the check holds on any platform.
        assertEquals("step\n<-- answer\n", out.toString().replace(System.lineSeparator(), "\n"));
        LogManager.setWriter(null);
        LogManager.configure();
    }
}
