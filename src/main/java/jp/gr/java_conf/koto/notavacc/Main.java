/*
 * Parses the command line, builds one Environment and runs the steps in order. Parser reads and
 * resolves the file. Only if no error was logged do the string literals go into a
 * DeterministicFiniteAutomaton, which LRTableGenerator then uses together with the parsed Root.
 * The exit status is read from the logger after it is closed.
 */
package jp.gr.java_conf.koto.notavacc;

import java.io.File;

import jp.gr.java_conf.koto.notavacc.dfa.DeterministicFiniteAutomaton;
import jp.gr.java_conf.koto.notavacc.lrg.LRTableGenerator;
import jp.gr.java_conf.koto.notavacc.parser.Parser;
import jp.gr.java_conf.koto.notavacc.parser.Parser.Root;

/**
 * The start: reads one grammar file and builds its LALR(1) table.
 */
public final class Main {

    private Main() {
    }

    /**
     * The name under which a file appears in messages.
     */
    public static String getFileName(File file) {
        // getPath gives the path as it was written on the command line, so a relative name stays
        // relative.
        return file.getPath();
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs the compiler with the command line arguments.
     * 
     * @return 0 when no error was reported, 1 otherwise
     */
    public static int run(String[] args) {
        // Each "-v" raises the level by one, so "-v -v" gives LEVEL_INFORMATION + 2.
        int verboseLevel = Logger.LEVEL_INFORMATION;
        File file = null;
        boolean usage = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-v")) {
                verboseLevel++;
            } else if (args[i].startsWith("-") || file != null) {
                // The loop still reads every argument; "a.grammar b.grammar" or "-x" ends in the
                // usage message.
                usage = true;
            } else {
                file = new File(args[i]);
            }
        }
        Logger logger = new Logger(verboseLevel);
        if (usage || file == null) {
            logger.error("usage: java -jar grammar-compiler.jar [-v]... FILE");
            return 1;
        }
        Environment environment = new Environment(logger, file);
        try {
            Root root = new Parser(environment).parse();
            // Names that could not be resolved leave no grammar to build a table from.
            if (!logger.hasError()) {
                DeterministicFiniteAutomaton dfa = new DeterministicFiniteAutomaton(
                        root.stringExpressions());
                new LRTableGenerator(environment).generate(root, dfa);
            }
        } catch (Logger.FatalErrorException e) {
            // Already reported.
        }
        // The logger is closed on both the normal and the fatal path before the status is read
        // from it.
        logger.close();
        return logger.hasError() ? 1 : 0;
    }
}
