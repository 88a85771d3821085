/*
 * Writes a grammar string to a temporary file, builds an Environment around it, and runs Main, or
 * the Parser and the generator, on it. capture and release swap System.out for an in-memory buffer
 * and back. run and generate wrap their work in them, so every message from a logger made inside
 * ends up in output.
 */
package jp.gr.java_conf.koto.notavacc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import jp.gr.java_conf.koto.notavacc.dfa.DeterministicFiniteAutomaton;
import jp.gr.java_conf.koto.notavacc.lrg.LRTable;
import jp.gr.java_conf.koto.notavacc.lrg.LRTableGenerator;
import jp.gr.java_conf.koto.notavacc.parser.Parser;
import jp.gr.java_conf.koto.notavacc.parser.Parser.Root;

/**
 * Test helper: writes grammars to files and runs the program's parts on them as Main joins them,
 * keeping what they print in output.
 */
public final class Grammars {

    /**
     * Holds what was printed between the latest capture and release; only release sets it.
     */
    public static String output;

    private static PrintStream savedOut;

    private static ByteArrayOutputStream buffer;

    public static File write(String grammar) throws IOException {
        File file = File.createTempFile("test", ".grammar");
        // The file is removed when the JVM exits.
        file.deleteOnExit();
        Writer writer = new FileWriter(file);
        writer.write(grammar);
        writer.close();
        return file;
    }

    /**
     * @return the exit status of Main
     */
    public static int run(String[] args) {
        capture();
        try {
            return Main.run(args);
        } finally {
            // Because this is in finally, System.out is restored and output is set even when the
            // run throws.
            release();
        }
    }

    public static Root parse(String grammar) throws IOException {
        // There is no capture here, so messages go to the real System.out.
        return new Parser(environment(grammar, Logger.LEVEL_INFORMATION))
                .parse();
    }

    public static LRTable generate(String grammar, int verboseLevel)
            throws IOException {
        capture();
        try {
            Environment environment = environment(grammar, verboseLevel);
            Root root = new Parser(environment).parse();
            return new LRTableGenerator(environment).generate(root,
                    new DeterministicFiniteAutomaton(root.stringExpressions()));
        } finally {
            release();
        }
    }

    private static Environment environment(String grammar, int verboseLevel)
            throws IOException {
        return new Environment(new Logger(verboseLevel), write(grammar));
    }

    /**
     * Sends System.out to a buffer; a Logger made after this call writes there.
     */
    public static void capture() {
        // capture and release share these static fields, so each capture needs its release before
        // the next capture.
        savedOut = System.out;
        buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
    }

    public static void release() {
        System.setOut(savedOut);
        output = buffer.toString();
    }
}
