/*
 * Runs the grammar compiler through Grammars.run on command-line arrays and checks both the exit
 * code and the reported text. The code is 0 when a table is built, and still 0 when an LALR(1)
 * conflict is only reported. It is 1 for usage mistakes, unreadable files, syntax errors and
 * semantic errors. Grammar text is first written to a file by Grammars.write. The tests also check
 * where the compiler stops: syntax and name errors come before any "generating" line, and labeling
 * clashes come before "generating CFG.". Each "-v" raises verbosity, so progress and state reports
 * appear only when enough flags are given.
 */
package jp.gr.java_conf.koto.notavacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class MainTest {

    /**
     * Writes the grammar to a file and passes its path, with or without a single "-v", returning
     * the exit code.
     */
    private static int runGrammar(String grammar, boolean verbose)
            throws IOException {
        String path = Grammars.write(grammar).getPath();
        return Grammars.run(verbose ? new String[] { "-v", path }
                : new String[] { path });
    }

    private static void assertReported(String line) {
        // Passing the whole output as the failure message shows the full report when the expected
        // line is absent.
        assertTrue(Grammars.output, Grammars.output.indexOf(line) >= 0);
    }

    @Test
    public void exampleReportsProgressStatesAndLRStates() {
        // Two "-v" flags bring out the progress line, prefixed with the file path, and both state
        // reports.
        assertEquals(0, Grammars.run(new String[] { "-v", "-v",
                "example/expression.grammar" }));
        assertReported("example/expression.grammar: verbose information: generating LR table.");
        assertReported("----States Report----");
        assertReported("----LRStates Report----");
        assertReported("Expression : [[terms]]");
    }

    @Test
    public void everyConstructBuildsATable() throws IOException {
        // Uses every construct once: token, alias with $label, abstract, parsable, star, empty
        // alternative, restrictor "-", tag "#", and embedding of an alias and of a group. Success
        // means exit 0 with no conflict reported.
        assertEquals(0, runGrammar("token Word;\n"
                + "alias Separator = \",\" | \";\";\n"
                + "alias Labeled = \"[\" $label:Word \"]\";\n"
                + "abstract Node = Word;\n"
                + "parsable List = \"(\" items:Item ( Separator items:Item )* \")\" | ;\n"
                + "Item = @Labeled#bracketed | name:Word - \"\\\"\" | @(a:\"a\" b:\"b\") | \"c\"#plain;\n",
                true));
        assertReported("generating LR table.");
        assertFalse(Grammars.output, Grammars.output.indexOf("conflict") >= 0);
    }

    @Test
    public void conflictIsReportedWithItsInput() throws IOException {
        // E = E "+" E is ambiguous. Generation still exits 0, and the report shows the input E "+"
        // E "+" that leads to the conflict.
        assertEquals(0, runGrammar("parsable E = E \"+\" E | \"n\";\n", true));
        assertReported(": An LALR(1) conflict for the nonterminal E with the input");
        assertReported(":         E \"+\" E \"+\"  ...");
    }

    @Test
    public void usageMistakesPrintTheUsage() {
        // No file, two files and an unknown option each give exit 1, and the output is exactly the
        // usage line.
        String[][] commands = { {}, { "a.grammar", "b.grammar" },
                { "-x", "a.grammar" } };
        for (int i = 0; i < commands.length; i++) {
            assertEquals(1, Grammars.run(commands[i]));
            assertEquals("usage: java -jar grammar-compiler.jar [-v]... FILE"
                         + System.getProperty("line.separator"), Grammars.output);
        }
    }

    @Test
    public void unreadableFileIsNamed() {
        // The space in the name makes the reported path appear quoted.
        String path = new File("no such.grammar").getPath();
        assertEquals(1, Grammars.run(new String[] { path }));
        assertReported("\"" + path + "\": The file cannot be read.");
    }

    @Test
    public void syntaxErrorStopsAtTheOffendingToken() throws IOException {
        assertEquals(1, runGrammar("parsable A = \"x\"\n  | ) ;\nB = ;", true));
        assertReported(".grammar:2: A syntax error at ).");
        assertFalse(Grammars.output.indexOf("generating") >= 0);
        assertEquals(1, runGrammar("parsable A = \"x\n", false));
        assertReported(".grammar:1: A string is not closed.");
    }

    @Test
    public void unresolvedNamesStopBeforeTheTable() throws IOException {
        assertEquals(1, runGrammar("parsable A = B C;\n\nabstract B = \"b\";\n", true));
        assertReported(".grammar:1: B is an abstract type and cannot be used here.");
        assertReported(".grammar:1: C is not defined.");
        assertFalse(Grammars.output.indexOf("generating") >= 0);
    }

    @Test
    public void differentTagsInOneStateAreAnError() throws IOException {
        assertEquals(0, runGrammar("parsable A = \"x\"#one \"y\"\n | \"x\"#one;\n", false));
        assertEquals(1, runGrammar("parsable A = \"x\"#one\n | \"x\"#two;\n", false));
        assertReported(".grammar:1: An unified state has different tag(s):");
        assertReported(".grammar:2:         two");
    }

    @Test
    public void differentLabelsOnOneSymbolStopGeneration() throws IOException {
        // The same "x" labeled a and b on one line is rejected before any CFG is generated.
        assertEquals(1, runGrammar("parsable A = a:\"x\" | b:\"x\";\n", true));
        assertReported(".grammar:1: An unified symbol has different labeling:");
        assertReported(".grammar:1:         b:\"x\"");
        assertFalse(Grammars.output.indexOf("generating CFG.") >= 0);
    }
}
