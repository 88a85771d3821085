/*
 * Checks how Logger formats, filters and counts messages. Each test makes its Logger calls between
 * Grammars.capture() and Grammars.release(), then compares the text collected in Grammars.output
 * with the expected output. The expectations show three things. A file location and an optional
 * line number come before the message. The level given to the constructor hides lower-priority
 * output, while errors still set hasError. Arguments fill {0}-style placeholders, either in the
 * format itself or in bundle text looked up by that format.
 */
package jp.gr.java_conf.koto.notavacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.Test;

public class LoggerTest {

    private static final String NL = System.getProperty("line.separator");

    @Test
    public void locationsPrecedeTheMessage() {
        Grammars.capture();
        Logger logger = new Logger(Logger.LEVEL_INFORMATION);
        logger.error(new File("g.grammar"), 12, "text");
        logger.warn(new File("my file.g"), 3, "w");
        logger.inform(new File("a:b"), "c");
        logger.inform("plain {0}", "x");
        Grammars.release();
        // The expected text shows "g.grammar" unquoted but "my file.g" (space) and "a:b" (colon)
        // quoted. A warning adds "warning: " after the location, inform adds no prefix, and "plain
        // {0}" with "x" gives "plain x".
        assertEquals("g.grammar:12: text" + NL + "\"my file.g\":3: warning: w"
                     + NL + "\"a:b\": c" + NL + "plain x" + NL, Grammars.output);
    }

    @Test
    public void levelsFilterOutputButNotErrors() {
        Grammars.capture();
        // At LEVEL_FATAL neither the warning nor the error is printed, yet the error still sets
        // hasError; only the loud logger's warning reaches the output.
        Logger quiet = new Logger(Logger.LEVEL_FATAL);
        quiet.warn("hidden");
        assertFalse(quiet.hasError());
        quiet.error("hidden");
        Logger loud = new Logger(Logger.LEVEL_VERBOSEST);
        loud.warn("shown");
        Grammars.release();
        assertEquals("warning: shown" + NL, Grammars.output);
        assertTrue(quiet.hasError());
        // A warning alone never sets hasError.
        assertFalse(loud.hasError());
    }

    @Test
    public void fatalPrintsThenThrows() {
        Grammars.capture();
        Logger logger = new Logger(Logger.LEVEL_INFORMATION);
        // fatal prints the formatted message before throwing, and release sits in finally so it
        // runs whether the exception comes or fail() trips.
        try {
            logger.fatal("stop {0}", "now");
            fail();
        } catch (Logger.FatalErrorException e) {
            assertTrue(logger.hasError());
        } finally {
            Grammars.release();
        }
        assertEquals("stop now" + NL, Grammars.output);
    }

    @Test
    public void bundleTextReplacesKnownKeys() {
        ResourceBundle bundle = new ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[][] { { "greeting", "hello {0}" } };
            }
        };
        Grammars.capture();
        Logger logger = new Logger(Logger.LEVEL_INFORMATION, bundle);
        logger.inform("greeting", "you");
        logger.inform("missing {0}", "key");
        Grammars.release();
        assertEquals("hello you" + NL + "missing key" + NL, Grammars.output);
    }

    @Test
    public void newlineInAFormatBecomesTheLineSeparator() {
        Grammars.capture();
        // Set before the Logger is built and used, so a "\n" inside the format is written as
        // "\r\n".
        System.setProperty("line.separator", "\r\n");
        try {
            new Logger(Logger.LEVEL_INFORMATION).inform("a\nb");
        } finally {
            System.setProperty("line.separator", NL);
            Grammars.release();
        }
        assertEquals("a\r\nb" + System.lineSeparator(), Grammars.output);
    }

    @Test
    public void verbosePrefixShowsOnlyAtTheVerbosestLevel() {
        // At LEVEL_VERBOSE, verbose text is printed bare; at LEVEL_VERBOSEST, verbose gets
        // "verbose information: " and verbosest gets "verboser information: ".
        Grammars.capture();
        new Logger(Logger.LEVEL_VERBOSE).verbose("four");
        Logger verbosest = new Logger(Logger.LEVEL_VERBOSEST);
        verbosest.verbose("five");
        verbosest.verbosest("more");
        Grammars.release();
        assertEquals("four" + NL + "verbose information: five" + NL
                     + "verboser information: more" + NL, Grammars.output);
    }
}
