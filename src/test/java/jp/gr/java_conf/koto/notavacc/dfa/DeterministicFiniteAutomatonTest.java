/*
 * Builds a DeterministicFiniteAutomaton from every string literal of a parsed grammar and checks
 * which literals share a terminal.
 */
package jp.gr.java_conf.koto.notavacc.dfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.List;

import jp.gr.java_conf.koto.notavacc.Grammars;
import jp.gr.java_conf.koto.notavacc.parser.Original.StringExpression;

import org.junit.Test;

public class DeterministicFiniteAutomatonTest {

    @Test
    public void equalLiteralsShareATerminalAndPrefixesGetTheirOwn()
            throws IOException {
        // Literals in source order: "a", "ab", "\a", "a".
        List literals = Grammars.parse("A = \"a\" \"ab\" \"\\a\" \"a\";")
                .stringExpressions();
        DeterministicFiniteAutomaton dfa = new DeterministicFiniteAutomaton(
                literals);
        StringExpression a = (StringExpression) literals.get(0);
        // The escaped "\a" and the repeated "a" resolve to the very same terminal object as the
        // first "a".
        assertSame(dfa.getTerminal(a), dfa
                .getTerminal((StringExpression) literals.get(2)));
        assertSame(dfa.getTerminal(a), dfa
                .getTerminal((StringExpression) literals.get(3)));
        assertEquals("\"a\"", dfa.getTerminal(a).toString());
        // "ab" keeps its own terminal even though "a" is its prefix.
        assertEquals("\"ab\"", dfa.getTerminal(
                (StringExpression) literals.get(1)).toString());
    }
}
