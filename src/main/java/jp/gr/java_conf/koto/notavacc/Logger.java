/*
 * Formats diagnostic messages, prints them to standard output filtered by a per-instance verbosity
 * threshold, and turns fatal reports into a thrown FatalErrorException. Apart from the no-argument
 * fatal(), every overload of fatal, error, warn, inform, verbose and verbosest passes its
 * arguments to report. report writes an optional "file:line: " location, a level prefix, and a
 * message built by MessageFormat from a format key that is first looked up in an optional
 * ResourceBundle. Built MessageFormat objects are cached per key for the life of the logger.
 * Reports at error level or worse set a lasting hasError flag whether or not they are printed, and
 * fatal-level reports end by throwing.
 */
package jp.gr.java_conf.koto.notavacc;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.gr.java_conf.koto.notavacc.parser.Original;

/**
 * Each instance keeps its own threshold, bundle, writer, prefix table, format cache and error
 * flag. Only the level constants, EMPTY_ARRAY and the nested exception class are static, so two
 * loggers with different thresholds do not affect each other's filtering or prefixes.
 */
public final class Logger {

    /**
     * Severity levels, from most severe (0) to most detailed (5). report prints a message only
     * when verboseLevel is at least the message's level, so a logger built with LEVEL_WARNING (2)
     * prints fatal, error and warning messages and drops inform, verbose and verbosest ones. The
     * values also index informationTypeStrings, so they must stay 0 to 5 with no gaps.
     */
    public static final int LEVEL_FATAL = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_INFORMATION = 3;
    public static final int LEVEL_VERBOSE = 4;
    /**
     * Only a logger whose threshold is 5 or more prints messages at this level, and only such a
     * logger keeps the "verbose information: " tag on LEVEL_VERBOSE messages.
     */
    public static final int LEVEL_VERBOSEST = 5;

    /**
     * Prefix printed before each message's text, indexed by level; fatal, error and information
     * messages get none. It must stay per instance, because the constructor blanks the
     * LEVEL_VERBOSE entry for some loggers and a shared array would carry that change over to
     * every other logger.
     */
    private final String[] informationTypeStrings = new String[] {
        "",
        "",
        "warning: ",
        "",
        "verbose information: ",
        "verboser information: " };

    /**
     * Threshold compared against each message's level, fixed at construction. Values above 5
     * behave like 5. A negative value suppresses every message, fatal ones included, yet fatal
     * reports still throw and errors still set hasError.
     */
    private final int verboseLevel;
    /**
     * Maps format keys to localized patterns; when null, each format string is used directly as
     * the pattern.
     */
    private final ResourceBundle bundle;
    /**
     * Wraps System.out without autoflush; report flushes after each printed message so the text is
     * written out at once instead of waiting in the buffer.
     */
    private final PrintWriter writer;
    /**
     * Set to true by the first report at LEVEL_ERROR or LEVEL_FATAL and never set back to false.
     */
    private boolean hasError = false;

    /**
     * Tells a caller whether any error or fatal report happened on this logger, even one the
     * threshold kept from being printed.
     */
    public boolean hasError() {
        return hasError;
    }

    /**
     * Threshold 0 (LEVEL_FATAL): only fatal messages are printed. Errors stay silent but are still
     * recorded by hasError.
     */
    public Logger() { this(0); }

    /**
     * Uses no resource bundle, so every format string is itself the MessageFormat pattern.
     */
    public Logger(final int _vl) {
        this(_vl, null); }

    /**
     * Stores the threshold and bundle, opens the writer on standard output and adjusts the prefix
     * table for the threshold. The field initializers for lineSeparator and formatCache run before
     * this body, even though they appear further down in the class.
     */
    public Logger(final int _vl, final ResourceBundle _rb) {
        verboseLevel = _vl;
        bundle = _rb;
        writer = new PrintWriter(System.out);
        // Below threshold 5 the LEVEL_VERBOSE prefix is blanked, so verbose messages print
        // untagged. At 5 or more they carry "verbose information: ", which sets them apart from
        // the "verboser information: " lines of LEVEL_VERBOSEST that are then printed too.
        if (_vl < LEVEL_VERBOSEST) {
            informationTypeStrings[LEVEL_VERBOSE] = ""; } }

    /**
     * Only flushes and leaves standard output open, so it can be called more than once and the
     * logger keeps working afterwards.
     */
    public void close() {
        writer.flush(); }

    /**
     * Gives a last flush if the logger is garbage-collected without close. report already flushes
     * after every printed message, so there is normally nothing left to write, and the JVM gives
     * no promise that finalizers run at all.
     */
    protected void finalize() {
        close(); }

    public int verboseLevel() { return verboseLevel; }

    /**
     * Platform line separator, with "\n" as the fallback when the property is unset. report puts
     * it in place of each '\n' in a pattern, so multi-line messages follow the platform's
     * convention.
     */
    private String lineSeparator
        = System.getProperty("line.separator", "\n");

    /**
     * Maps each format key exactly as callers pass it (not the localized text) to its built
     * MessageFormat, so the bundle lookup and newline rewrite happen once per key. Entries are
     * only added, never removed, so the map grows with the number of distinct keys printed.
     */
    private Map formatCache = new HashMap();

    /**
     * Shared target of the level-named overloads. level chooses both the filter and the prefix.
     * fileName and line give an optional location: a null name or a line of 0 or below means that
     * part is left out. format is a bundle key or a literal pattern, and args fill its {0}, {1}...
     * placeholders. The hasError update and the fatal throw come after any printing and run even
     * for filtered messages.
     */
    public void report(
               final int level, final String fileName, final int line,
               final String format, final Object[] args) {
        // Example: with verboseLevel 2, a LEVEL_INFORMATION (3) message skips this whole block, so
        // there is no output, no bundle lookup and no cache entry. Because the pattern is never
        // parsed then, a malformed pattern only raises IllegalArgumentException from the
        // MessageFormat constructor on a logger that actually prints it.
        if (verboseLevel >= level) {
            // Records whether any location part was written, which decides whether a separating
            // space follows.
            boolean printed = false;
            if (fileName != null) {
                // quote names containing ':' or ' '
                if (fileName.indexOf(':') >= 0
                        || fileName.indexOf(' ') >= 0) {
                    writer.print('"'); writer.print(fileName); writer.print('"'); }
                else {
                    writer.print(fileName); }
                writer.print(':');
                printed = true; }
            // Lines of 0 or below count as unknown and are left out; the overloads without a line
            // pass -1. A line can be printed without a file name, giving a location such as "12:
            // ".
            if (line > 0) {
                writer.print(line);
                writer.print(':');
                printed = true; }
            if (printed) {
                writer.print(' '); }

            // Indexing by level means only 0 to 5 work once a message passes the filter. Any other
            // value throws ArrayIndexOutOfBoundsException here, after the location has already
            // been written to the buffer.
            writer.print(informationTypeStrings[level]);

            // On a cache hit, both the bundle lookup and the newline rewrite below are skipped.
            MessageFormat mf = (MessageFormat) formatCache.get(format);
            if (mf == null) {
                String lf = format;
                // ResourceBundle.getString throws MissingResourceException for an absent key and
                // ClassCastException for a non-String value. Both are swallowed, leaving the key
                // itself as the pattern, so a format with no bundle entry prints as written.
                if (bundle != null) {
                    try {
                        lf = bundle.getString(lf); }
                    catch (final MissingResourceException e) { }
                    catch (final ClassCastException e) { } }

                // Copies the pattern one character at a time, replacing each '\n' with
                // lineSeparator. On a platform using "\r\n", the pattern "a\nb" becomes "a\r\nb";
                // every other character is kept unchanged.
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < lf.length(); i++) {
                    final char c = lf.charAt(i);
                    if (c == '\n') {
                        sb.append(lineSeparator); }
                    else {
                        sb.append(c); } }

                // Parsed by MessageFormat rules: {n} selects args[n], and a single apostrophe
                // starts quoted text, so a literal apostrophe must be written twice in the pattern
                // or bundle entry.
                mf = new MessageFormat(sb.toString());
                // Stored under the caller's original key, not the localized or rewritten text.
                // This matches the lookup above, and it holds up because the bundle and
                // lineSeparator stay the same for the whole life of the logger.
                formatCache.put(format, mf); }
            // MessageFormat prints a placeholder whose index has no matching argument as its
            // literal {n} text, and ignores extra arguments. With args {"x"}, the pattern "{0} and
            // {1}" prints "x and {1}".
            writer.print(mf.format(args));

            // println ends the message with the writer's own line separator, and the flush then
            // sends the whole line to standard output right away.
            writer.println();
            writer.flush(); }
        // Runs even when the message was filtered out, so a logger at threshold 0 still answers
        // true from hasError() after an error it never printed.
        if (level <= LEVEL_ERROR) {
            hasError = true; }
        // The throw comes only after the message has been printed and flushed, so the text reaches
        // standard output before the exception leaves the caller.
        if (level <= LEVEL_FATAL) {
            fatal(); } }

    /**
     * Unchecked exception thrown to end a fatal report. It carries only the fixed text "fatal
     * error", since the real message has already been printed. Being a RuntimeException, it can
     * pass out of any method without a throws clause.
     */
    public static class FatalErrorException extends RuntimeException {
        /**
         * Private, so code outside Logger cannot create one; the enclosing class may still call a
         * nested class's private constructor, which is how fatal() builds it.
         */
        private FatalErrorException() {
            super("fatal error"); } }

    /**
     * Throws at once, without printing and without setting hasError, unlike a fatal report. report
     * calls it as its last step for LEVEL_FATAL.
     */
    public void fatal() {
        throw new FatalErrorException(); }

    /**
     * Shared zero-length argument array for the overloads that take no values; being empty, it has
     * no elements anything could change.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Fatal overloads: each prints at LEVEL_FATAL when the threshold is not negative, sets
     * hasError, and then throws FatalErrorException through report, so none of them returns
     * normally. This form prints no location.
     */
    public void fatal(final String format, final Object[] args) { report(LEVEL_FATAL, null, -1, format, args); }
    /**
     * File forms take the displayed name from Main.getFileName and pass line -1, which report
     * leaves out.
     */
    public void fatal(final File file, final String format, final Object[] args) { report(LEVEL_FATAL, Main.getFileName(file), -1, format, args); }
    /**
     * The line is passed through unchanged; a value of 0 or below prints no line number.
     */
    public void fatal(final File file, final int line, final String format, final Object[] args) { report(LEVEL_FATAL, Main.getFileName(file), line, format, args); }
    /**
     * Token forms need the token to be an Original.TokenWithOrigin. Any other Token fails the cast
     * with ClassCastException before anything is printed, and a null token fails with
     * NullPointerException at getSourceName. Its source name and line become the location.
     */
    public void fatal(final Original.Token t, final String format, final Object[] args) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_FATAL,
               tt.getSourceName(), tt.getLine(), format, args); }
    /**
     * Forms without values pass EMPTY_ARRAY, so any {n} in the pattern prints as the literal text
     * {n}.
     */
    public void fatal(final String format) { report(LEVEL_FATAL, null, -1, format, EMPTY_ARRAY); }
    public void fatal(final File file, final String format) { report(LEVEL_FATAL, Main.getFileName(file), -1, format, EMPTY_ARRAY); }
    public void fatal(final File file, final int line, final String format) { report(LEVEL_FATAL, Main.getFileName(file), line, format, EMPTY_ARRAY); }
    public void fatal(final Original.Token t, final String format) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_FATAL,
               tt.getSourceName(), tt.getLine(), format, EMPTY_ARRAY); }
    /**
     * One-value form: the value becomes {0}. Passing an expression whose static type is Object[]
     * selects the (format, Object[]) overload instead, which spreads its elements over {0}, {1}...
     * rather than treating the array as one value.
     */
    public void fatal(final String format, final Object arg) { report(LEVEL_FATAL, null, -1, format, new Object[] { arg }); }
    public void fatal(final File file, final String format, final Object arg) { report(LEVEL_FATAL, Main.getFileName(file), -1, format, new Object[] { arg }); }
    public void fatal(final File file, final int line, final String format, final Object arg) { report(LEVEL_FATAL, Main.getFileName(file), line, format, new Object[] { arg }); }
    public void fatal(final Original.Token t, final String format, final Object arg) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_FATAL,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg }); }
    /**
     * Fixed-count forms wrap their values in a new array in order, so arg1 is {0} and arg2 is {1}.
     */
    public void fatal(final String format, final Object arg1, final Object arg2) { report(LEVEL_FATAL, null, -1, format, new Object[] { arg1, arg2 }); }
    public void fatal(final File file, final String format, final Object arg1, final Object arg2) { report(LEVEL_FATAL, Main.getFileName(file), -1, format, new Object[] { arg1, arg2 }); }
    public void fatal(final File file, final int line, final String format, final Object arg1, final Object arg2) { report(LEVEL_FATAL, Main.getFileName(file), line, format, new Object[] { arg1, arg2 }); }
    public void fatal(final Original.Token t, final String format, final Object arg1, final Object arg2) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_FATAL,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2 }); }
    public void fatal(final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_FATAL, null, -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void fatal(final File file, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_FATAL, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void fatal(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_FATAL, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3 }); }
    public void fatal(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_FATAL,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3 }); }
    /**
     * Four values is the largest fixed count; more values need the Object[] forms.
     */
    public void fatal(final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_FATAL, null, -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void fatal(final File file, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_FATAL, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void fatal(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_FATAL, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void fatal(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_FATAL,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3, arg4 }); }
    /**
     * Shorthand forms use the token both as the location and as argument {0}, so a pattern such as
     * "unexpected {0}" prints the token's string form at its own position. The call resolves to
     * the (Token, String, Object) form because the token, not the format, comes first.
     */
    public void fatal(final String format, final Original.Token token) { fatal(token, format, token); }
    public void fatal(final String format, final Original.Token token, final Object arg2) { fatal(token, format, token, arg2); }
    public void fatal(final String format, final Original.Token token, final Object arg2, final Object arg3) { fatal(token, format, token, arg2, arg3); }
    /**
     * The token plus three more values fill {0} to {3}, which keeps within the four-value limit of
     * the fixed forms it calls.
     */
    public void fatal(final String format, final Original.Token token, final Object arg2, final Object arg3, final Object arg4) { fatal(token, format, token, arg2, arg3, arg4); }

    /**
     * Error overloads: print at LEVEL_ERROR when the threshold is 1 or more and set hasError even
     * when not printed, then return normally. Their location and argument forms match the fatal
     * ones.
     */
    public void error(final String format, final Object[] args) { report(LEVEL_ERROR, null, -1, format, args); }
    public void error(final File file, final String format, final Object[] args) { report(LEVEL_ERROR, Main.getFileName(file), -1, format, args); }
    public void error(final File file, final int line, final String format, final Object[] args) { report(LEVEL_ERROR, Main.getFileName(file), line, format, args); }
    /**
     * The token must be an Original.TokenWithOrigin, as in the fatal forms; its source name and
     * line form the location.
     */
    public void error(final Original.Token t, final String format, final Object[] args) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_ERROR,
               tt.getSourceName(), tt.getLine(), format, args); }
    /**
     * No values are passed, so the pattern's {n} placeholders print literally.
     */
    public void error(final String format) { report(LEVEL_ERROR, null, -1, format, EMPTY_ARRAY); }
    public void error(final File file, final String format) { report(LEVEL_ERROR, Main.getFileName(file), -1, format, EMPTY_ARRAY); }
    public void error(final File file, final int line, final String format) { report(LEVEL_ERROR, Main.getFileName(file), line, format, EMPTY_ARRAY); }
    public void error(final Original.Token t, final String format) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_ERROR,
               tt.getSourceName(), tt.getLine(), format, EMPTY_ARRAY); }
    public void error(final String format, final Object arg) { report(LEVEL_ERROR, null, -1, format, new Object[] { arg }); }
    public void error(final File file, final String format, final Object arg) { report(LEVEL_ERROR, Main.getFileName(file), -1, format, new Object[] { arg }); }
    public void error(final File file, final int line, final String format, final Object arg) { report(LEVEL_ERROR, Main.getFileName(file), line, format, new Object[] { arg }); }
    public void error(final Original.Token t, final String format, final Object arg) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_ERROR,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg }); }
    public void error(final String format, final Object arg1, final Object arg2) { report(LEVEL_ERROR, null, -1, format, new Object[] { arg1, arg2 }); }
    public void error(final File file, final String format, final Object arg1, final Object arg2) { report(LEVEL_ERROR, Main.getFileName(file), -1, format, new Object[] { arg1, arg2 }); }
    public void error(final File file, final int line, final String format, final Object arg1, final Object arg2) { report(LEVEL_ERROR, Main.getFileName(file), line, format, new Object[] { arg1, arg2 }); }
    public void error(final Original.Token t, final String format, final Object arg1, final Object arg2) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_ERROR,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2 }); }
    public void error(final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_ERROR, null, -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void error(final File file, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_ERROR, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void error(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_ERROR, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3 }); }
    public void error(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_ERROR,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3 }); }
    /**
     * The four-value form is the largest fixed count for errors too.
     */
    public void error(final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_ERROR, null, -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void error(final File file, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_ERROR, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void error(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_ERROR, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void error(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_ERROR,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3, arg4 }); }
    /**
     * The token is both location and {0}; the call returns normally unless the cast or the pattern
     * parsing throws.
     */
    public void error(final String format, final Original.Token token) { error(token, format, token); }
    public void error(final String format, final Original.Token token, final Object arg2) { error(token, format, token, arg2); }
    public void error(final String format, final Original.Token token, final Object arg2, final Object arg3) { error(token, format, token, arg2, arg3); }
    public void error(final String format, final Original.Token token, final Object arg2, final Object arg3, final Object arg4) { error(token, format, token, arg2, arg3, arg4); }

    /**
     * Warning overloads: printed at threshold 2 or more with the "warning: " prefix. They leave
     * hasError unchanged and, because report only calls fatal() for LEVEL_FATAL, never throw
     * FatalErrorException.
     */
    public void warn(final String format, final Object[] args) { report(LEVEL_WARNING, null, -1, format, args); }
    public void warn(final File file, final String format, final Object[] args) { report(LEVEL_WARNING, Main.getFileName(file), -1, format, args); }
    public void warn(final File file, final int line, final String format, final Object[] args) { report(LEVEL_WARNING, Main.getFileName(file), line, format, args); }
    /**
     * Location is taken from the token's source name and line after casting it to
     * Original.TokenWithOrigin.
     */
    public void warn(final Original.Token t, final String format, final Object[] args) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_WARNING,
               tt.getSourceName(), tt.getLine(), format, args); }
    /**
     * Without values the pattern is printed as formatted with no arguments, so {n} stays literal.
     */
    public void warn(final String format) { report(LEVEL_WARNING, null, -1, format, EMPTY_ARRAY); }
    public void warn(final File file, final String format) { report(LEVEL_WARNING, Main.getFileName(file), -1, format, EMPTY_ARRAY); }
    public void warn(final File file, final int line, final String format) { report(LEVEL_WARNING, Main.getFileName(file), line, format, EMPTY_ARRAY); }
    public void warn(final Original.Token t, final String format) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_WARNING,
               tt.getSourceName(), tt.getLine(), format, EMPTY_ARRAY); }
    public void warn(final String format, final Object arg) { report(LEVEL_WARNING, null, -1, format, new Object[] { arg }); }
    public void warn(final File file, final String format, final Object arg) { report(LEVEL_WARNING, Main.getFileName(file), -1, format, new Object[] { arg }); }
    public void warn(final File file, final int line, final String format, final Object arg) { report(LEVEL_WARNING, Main.getFileName(file), line, format, new Object[] { arg }); }
    public void warn(final Original.Token t, final String format, final Object arg) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_WARNING,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg }); }
    public void warn(final String format, final Object arg1, final Object arg2) { report(LEVEL_WARNING, null, -1, format, new Object[] { arg1, arg2 }); }
    public void warn(final File file, final String format, final Object arg1, final Object arg2) { report(LEVEL_WARNING, Main.getFileName(file), -1, format, new Object[] { arg1, arg2 }); }
    public void warn(final File file, final int line, final String format, final Object arg1, final Object arg2) { report(LEVEL_WARNING, Main.getFileName(file), line, format, new Object[] { arg1, arg2 }); }
    public void warn(final Original.Token t, final String format, final Object arg1, final Object arg2) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_WARNING,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2 }); }
    public void warn(final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_WARNING, null, -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void warn(final File file, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_WARNING, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void warn(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_WARNING, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3 }); }
    public void warn(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_WARNING,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3 }); }
    public void warn(final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_WARNING, null, -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void warn(final File file, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_WARNING, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void warn(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_WARNING, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void warn(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_WARNING,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3, arg4 }); }
    /**
     * The token serves as both location and {0} of the warning text.
     */
    public void warn(final String format, final Original.Token token) { warn(token, format, token); }
    public void warn(final String format, final Original.Token token, final Object arg2) { warn(token, format, token, arg2); }
    public void warn(final String format, final Original.Token token, final Object arg2, final Object arg3) { warn(token, format, token, arg2, arg3); }
    public void warn(final String format, final Original.Token token, final Object arg2, final Object arg3, final Object arg4) { warn(token, format, token, arg2, arg3, arg4); }

    /**
     * Information overloads: printed at threshold 3 or more, with no type prefix, so their lines
     * carry no tag, just as error lines do. They do not affect hasError.
     */
    public void inform(final String format, final Object[] args) { report(LEVEL_INFORMATION, null, -1, format, args); }
    public void inform(final File file, final String format, final Object[] args) { report(LEVEL_INFORMATION, Main.getFileName(file), -1, format, args); }
    public void inform(final File file, final int line, final String format, final Object[] args) { report(LEVEL_INFORMATION, Main.getFileName(file), line, format, args); }
    /**
     * Same cast and location rules as the other token forms.
     */
    public void inform(final Original.Token t, final String format, final Object[] args) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_INFORMATION,
               tt.getSourceName(), tt.getLine(), format, args); }
    public void inform(final String format) { report(LEVEL_INFORMATION, null, -1, format, EMPTY_ARRAY); }
    public void inform(final File file, final String format) { report(LEVEL_INFORMATION, Main.getFileName(file), -1, format, EMPTY_ARRAY); }
    public void inform(final File file, final int line, final String format) { report(LEVEL_INFORMATION, Main.getFileName(file), line, format, EMPTY_ARRAY); }
    public void inform(final Original.Token t, final String format) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_INFORMATION,
               tt.getSourceName(), tt.getLine(), format, EMPTY_ARRAY); }
    public void inform(final String format, final Object arg) { report(LEVEL_INFORMATION, null, -1, format, new Object[] { arg }); }
    public void inform(final File file, final String format, final Object arg) { report(LEVEL_INFORMATION, Main.getFileName(file), -1, format, new Object[] { arg }); }
    public void inform(final File file, final int line, final String format, final Object arg) { report(LEVEL_INFORMATION, Main.getFileName(file), line, format, new Object[] { arg }); }
    public void inform(final Original.Token t, final String format, final Object arg) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_INFORMATION,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg }); }
    public void inform(final String format, final Object arg1, final Object arg2) { report(LEVEL_INFORMATION, null, -1, format, new Object[] { arg1, arg2 }); }
    public void inform(final File file, final String format, final Object arg1, final Object arg2) { report(LEVEL_INFORMATION, Main.getFileName(file), -1, format, new Object[] { arg1, arg2 }); }
    public void inform(final File file, final int line, final String format, final Object arg1, final Object arg2) { report(LEVEL_INFORMATION, Main.getFileName(file), line, format, new Object[] { arg1, arg2 }); }
    public void inform(final Original.Token t, final String format, final Object arg1, final Object arg2) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_INFORMATION,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2 }); }
    public void inform(final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_INFORMATION, null, -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void inform(final File file, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_INFORMATION, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void inform(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_INFORMATION, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3 }); }
    public void inform(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_INFORMATION,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3 }); }
    public void inform(final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_INFORMATION, null, -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void inform(final File file, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_INFORMATION, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void inform(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_INFORMATION, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void inform(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_INFORMATION,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3, arg4 }); }
    /**
     * The token serves as both the location and {0} of the information text.
     */
    public void inform(final String format, final Original.Token token) { inform(token, format, token); }
    public void inform(final String format, final Original.Token token, final Object arg2) { inform(token, format, token, arg2); }
    public void inform(final String format, final Original.Token token, final Object arg2, final Object arg3) { inform(token, format, token, arg2, arg3); }
    public void inform(final String format, final Original.Token token, final Object arg2, final Object arg3, final Object arg4) { inform(token, format, token, arg2, arg3, arg4); }

    /**
     * Verbose overloads: printed at threshold 4 or more. The "verbose information: " tag appears
     * only when the threshold is 5 or more, as set up in the constructor.
     */
    public void verbose(final String format, final Object[] args) { report(LEVEL_VERBOSE, null, -1, format, args); }
    public void verbose(final File file, final String format, final Object[] args) { report(LEVEL_VERBOSE, Main.getFileName(file), -1, format, args); }
    public void verbose(final File file, final int line, final String format, final Object[] args) { report(LEVEL_VERBOSE, Main.getFileName(file), line, format, args); }
    /**
     * The token is cast to Original.TokenWithOrigin for its source name and line.
     */
    public void verbose(final Original.Token t, final String format, final Object[] args) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSE,
               tt.getSourceName(), tt.getLine(), format, args); }
    public void verbose(final String format) { report(LEVEL_VERBOSE, null, -1, format, EMPTY_ARRAY); }
    public void verbose(final File file, final String format) { report(LEVEL_VERBOSE, Main.getFileName(file), -1, format, EMPTY_ARRAY); }
    public void verbose(final File file, final int line, final String format) { report(LEVEL_VERBOSE, Main.getFileName(file), line, format, EMPTY_ARRAY); }
    public void verbose(final Original.Token t, final String format) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSE,
               tt.getSourceName(), tt.getLine(), format, EMPTY_ARRAY); }
    public void verbose(final String format, final Object arg) { report(LEVEL_VERBOSE, null, -1, format, new Object[] { arg }); }
    public void verbose(final File file, final String format, final Object arg) { report(LEVEL_VERBOSE, Main.getFileName(file), -1, format, new Object[] { arg }); }
    public void verbose(final File file, final int line, final String format, final Object arg) { report(LEVEL_VERBOSE, Main.getFileName(file), line, format, new Object[] { arg }); }
    public void verbose(final Original.Token t, final String format, final Object arg) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSE,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg }); }
    public void verbose(final String format, final Object arg1, final Object arg2) { report(LEVEL_VERBOSE, null, -1, format, new Object[] { arg1, arg2 }); }
    public void verbose(final File file, final String format, final Object arg1, final Object arg2) { report(LEVEL_VERBOSE, Main.getFileName(file), -1, format, new Object[] { arg1, arg2 }); }
    public void verbose(final File file, final int line, final String format, final Object arg1, final Object arg2) { report(LEVEL_VERBOSE, Main.getFileName(file), line, format, new Object[] { arg1, arg2 }); }
    public void verbose(final Original.Token t, final String format, final Object arg1, final Object arg2) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSE,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2 }); }
    public void verbose(final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_VERBOSE, null, -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void verbose(final File file, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_VERBOSE, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void verbose(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_VERBOSE, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3 }); }
    public void verbose(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSE,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3 }); }
    public void verbose(final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_VERBOSE, null, -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void verbose(final File file, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_VERBOSE, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void verbose(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_VERBOSE, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void verbose(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSE,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3, arg4 }); }
    /**
     * The token serves as both the location and {0} of the verbose text.
     */
    public void verbose(final String format, final Original.Token token) { verbose(token, format, token); }
    public void verbose(final String format, final Original.Token token, final Object arg2) { verbose(token, format, token, arg2); }
    public void verbose(final String format, final Original.Token token, final Object arg2, final Object arg3) { verbose(token, format, token, arg2, arg3); }
    public void verbose(final String format, final Original.Token token, final Object arg2, final Object arg3, final Object arg4) { verbose(token, format, token, arg2, arg3, arg4); }

    /**
     * Most detailed overloads: printed only at threshold 5 or more, and then always tagged
     * "verboser information: ", since the constructor never blanks that entry.
     */
    public void verbosest(final String format, final Object[] args) { report(LEVEL_VERBOSEST, null, -1, format, args); }
    public void verbosest(final File file, final String format, final Object[] args) { report(LEVEL_VERBOSEST, Main.getFileName(file), -1, format, args); }
    public void verbosest(final File file, final int line, final String format, final Object[] args) { report(LEVEL_VERBOSEST, Main.getFileName(file), line, format, args); }
    /**
     * Same cast requirement as every other token form; a token without origin information fails
     * before any output.
     */
    public void verbosest(final Original.Token t, final String format, final Object[] args) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSEST,
               tt.getSourceName(), tt.getLine(), format, args); }
    public void verbosest(final String format) { report(LEVEL_VERBOSEST, null, -1, format, EMPTY_ARRAY); }
    public void verbosest(final File file, final String format) { report(LEVEL_VERBOSEST, Main.getFileName(file), -1, format, EMPTY_ARRAY); }
    public void verbosest(final File file, final int line, final String format) { report(LEVEL_VERBOSEST, Main.getFileName(file), line, format, EMPTY_ARRAY); }
    public void verbosest(final Original.Token t, final String format) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSEST,
               tt.getSourceName(), tt.getLine(), format, EMPTY_ARRAY); }
    public void verbosest(final String format, final Object arg) { report(LEVEL_VERBOSEST, null, -1, format, new Object[] { arg }); }
    public void verbosest(final File file, final String format, final Object arg) { report(LEVEL_VERBOSEST, Main.getFileName(file), -1, format, new Object[] { arg }); }
    public void verbosest(final File file, final int line, final String format, final Object arg) { report(LEVEL_VERBOSEST, Main.getFileName(file), line, format, new Object[] { arg }); }
    public void verbosest(final Original.Token t, final String format, final Object arg) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSEST,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg }); }
    public void verbosest(final String format, final Object arg1, final Object arg2) { report(LEVEL_VERBOSEST, null, -1, format, new Object[] { arg1, arg2 }); }
    public void verbosest(final File file, final String format, final Object arg1, final Object arg2) { report(LEVEL_VERBOSEST, Main.getFileName(file), -1, format, new Object[] { arg1, arg2 }); }
    public void verbosest(final File file, final int line, final String format, final Object arg1, final Object arg2) { report(LEVEL_VERBOSEST, Main.getFileName(file), line, format, new Object[] { arg1, arg2 }); }
    public void verbosest(final Original.Token t, final String format, final Object arg1, final Object arg2) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSEST,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2 }); }
    public void verbosest(final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_VERBOSEST, null, -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void verbosest(final File file, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_VERBOSEST, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3 }); }
    public void verbosest(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3) { report(LEVEL_VERBOSEST, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3 }); }
    public void verbosest(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSEST,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3 }); }
    /**
     * Four values is the largest fixed count at this level as well.
     */
    public void verbosest(final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_VERBOSEST, null, -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void verbosest(final File file, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_VERBOSEST, Main.getFileName(file), -1, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void verbosest(final File file, final int line, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) { report(LEVEL_VERBOSEST, Main.getFileName(file), line, format, new Object[] { arg1, arg2, arg3, arg4 }); }
    public void verbosest(final Original.Token t, final String format, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        Original.TokenWithOrigin tt = (Original.TokenWithOrigin) t;
        report(LEVEL_VERBOSEST,
               tt.getSourceName(), tt.getLine(), format, new Object[] { arg1, arg2, arg3, arg4 }); }
    /**
     * The token serves as both the location and {0} of the most detailed messages.
     */
    public void verbosest(final String format, final Original.Token token) { verbosest(token, format, token); }
    public void verbosest(final String format, final Original.Token token, final Object arg2) { verbosest(token, format, token, arg2); }
    public void verbosest(final String format, final Original.Token token, final Object arg2, final Object arg3) { verbosest(token, format, token, arg2, arg3); }
    /**
     * The token plus three values fill {0} to {3}, passed on to the four-value token form.
     */
    public void verbosest(final String format, final Original.Token token, final Object arg2, final Object arg3, final Object arg4) { verbosest(token, format, token, arg2, arg3, arg4); }

}
