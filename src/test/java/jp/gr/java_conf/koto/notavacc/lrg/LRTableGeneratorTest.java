/*
 * Generates LR tables from small grammars with Grammars.generate and walks them state by state.
 * initial finds the start state for A, and shift follows one transition, failing the test when it
 * is absent. reductions collects the label-set lists of one nonterminal's reductions on a given
 * lookahead. Expected lists are built with labels and labelSetLists: one list per reduction, with
 * one entry per right-hand-side position holding that position's labels. The tests cover
 * acceptance at end of input, star loops, empty alternatives, aliases used alone or embedded, how
 * a caller's label reaches an embedded alias, lookahead through a nullable nonterminal, and
 * conflict reports.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.gr.java_conf.koto.notavacc.Grammars;
import jp.gr.java_conf.koto.notavacc.Logger;
import jp.gr.java_conf.koto.notavacc.lrg.LRTable.LRState;

import org.junit.Test;

public class LRTableGeneratorTest {

    private static LRState initial(String grammar) throws IOException {
        // Callers read the generator's reports from Grammars.output afterwards, as the last two
        // tests do.
        LRTable table = Grammars.generate(grammar, Logger.LEVEL_VERBOSE);
        // Only A's initial state is fetched, so every grammar here must name its start type A.
        return (LRState) table.symbolToInitialState().get(
                new TypeNonterminal("A"));
    }

    private static LRState shift(LRState state, Symbol symbol) {
        LRState next = (LRState) state.symbolToNextState().get(symbol);
        // The symbol's text is the failure message, so a missing transition names the symbol.
        assertNotNull(symbol.toString(), next);
        return next;
    }

    private static Terminal literal(String characters) {
        // Terminals are keyed by their quoted literal text, e.g. literal("ab") is the terminal
        // "\"ab\"".
        return new Terminal("\"" + characters + "\"");
    }

    /**
     * @return the label set lists of the reductions of the symbol on the lookahead
     */
    private static Set reductions(LRState state, Symbol lookahead,
            Symbol reducedSymbol) {
        Set result = new HashSet();
        Set reductions = (Set) state.symbolToReductions().get(lookahead);
        for (Iterator it = reductions.iterator(); it.hasNext();) {
            LRTable.Reduction reduction = (LRTable.Reduction) it.next();
            if (reduction.reducedSymbol().equals(reducedSymbol)) {
                result.add(reduction.labelSetList());
            }
        }
        return result;
    }

    private static Set labelSetLists(Set[] labelSets) {
        // For example, labelSetLists({labels("x"), labels("y")}) is {[{x}, {y}]}, the single
        // reduction expected for A = x:"a" y:"b".
        return Collections.singleton(Arrays.asList(labelSets));
    }

    private static Set labels(String label) {
        return Collections.singleton(label);
    }

    private static final TypeNonterminal A = new TypeNonterminal("A");

    @Test
    public void labeledSequenceShiftsThenReducesOnEndOfInput()
            throws IOException {
        LRTable table = Grammars.generate("parsable A = x:\"a\" y:\"b\";",
                Logger.LEVEL_INFORMATION);
        LRState initial = (LRState) table.symbolToInitialState().get(A);
        // After "a" then "b", nothing shifts and only $EOF reduces A, with labels [{x}, {y}].
        LRState last = shift(shift(initial, literal("a")), literal("b"));
        assertTrue(last.symbolToNextState().isEmpty());
        assertEquals(Collections.singleton(Terminal.EOF),
                last.symbolToReductions().keySet());
        assertEquals(labelSetLists(new Set[] { labels("x"), labels("y") }),
                reductions(last, Terminal.EOF, A));
        // Shifting A and then EOF from the initial state must reach the table's final state.
        assertSame(table.finalState(), shift(shift(initial, A), Terminal.EOF));
    }

    @Test
    public void starLoopsBackToItsState() throws IOException {
        LRState second = shift(shift(initial("parsable A = \"a\"*;"),
                literal("a")), literal("a"));
        // From the second "a" on, the state shifts "a" back to itself.
        assertSame(second, shift(second, literal("a")));
    }

    @Test
    public void emptyAlternativeReducesWithoutAShift() throws IOException {
        LRState initial = initial("parsable A = \"a\" | ;");
        // The empty alternative reduces A with an empty list on EOF straight from the initial
        // state, while "a" can still be shifted.
        assertEquals(labelSetLists(new Set[0]),
                reductions(initial, Terminal.EOF, A));
        shift(initial, literal("a"));
    }

    @Test
    public void aliasIsASymbolOfItsOwnUnlessEmbedded() throws IOException {
        AliasNonterminal b = new AliasNonterminal("B");
        LRState plain = initial("parsable A = B; alias B = \"b\";");
        shift(plain, b);
        // A plain alias is its own shiftable symbol, and reducing B records the implicit $label on
        // its one position.
        assertEquals(labelSetLists(new Set[] { labels("$label") }),
                reductions(shift(plain, literal("b")), Terminal.EOF, b));

        LRState embedded = initial("parsable A = @B; alias B = \"b\";");
        // An embedded alias adds no B transition; "b" is reduced directly into A with one empty
        // label set.
        assertNull(embedded.symbolToNextState().get(b));
        assertEquals(labelSetLists(new Set[] { Collections.EMPTY_SET }),
                reductions(shift(embedded, literal("b")), Terminal.EOF, A));
    }

    @Test
    public void embeddedAliasStopsAtItsSecondOccurrence() throws IOException {
        LRState initial = initial("parsable A = @B; alias B = \"b\" @B | ;");
        // Recursion in an embedded alias is not expanded again: after "b", B itself is shifted as
        // a symbol.
        shift(shift(initial, literal("b")), new AliasNonterminal("B"));
    }

    @Test
    public void callersLabelReachesTheParameterLabelOnly() throws IOException {
        LRState explicit = initial("parsable A = x:@B; alias B = \"a\" $label:\"b\";");
        // With an explicit $label in B, the caller's x reaches only that position: [{}, {x}].
        assertEquals(labelSetLists(new Set[] { Collections.EMPTY_SET, labels("x") }),
                reductions(shift(shift(explicit, literal("a")), literal("b")),
                        Terminal.EOF, A));

        LRState implicit = initial("parsable A = x:@B; alias B = \"a\" \"b\";");
        // Without an explicit $label, x goes to every position of B: [{x}, {x}].
        assertEquals(labelSetLists(new Set[] { labels("x"), labels("x") }),
                reductions(shift(shift(implicit, literal("a")), literal("b")),
                        Terminal.EOF, A));
    }

    @Test
    public void lookaheadPassesThroughANonterminalThatAcceptsEmpty()
            throws IOException {
        // O accepts empty, so P reduces on EOF as well as on "o", and Q reduces only on "y". These
        // lookaheads never overlap, so no conflict is reported.
        LRState afterA = shift(initial("parsable A = P O | Q \"y\";"
                + " P = \"a\"; Q = \"a\"; O = \"o\" | ;"), literal("a"));
        TypeNonterminal p = new TypeNonterminal("P");
        List single = Arrays.asList(new Set[] { Collections.EMPTY_SET });
        assertTrue(reductions(afterA, Terminal.EOF, p).contains(single));
        assertTrue(reductions(afterA, literal("o"), p).contains(single));
        assertTrue(reductions(afterA, literal("y"), new TypeNonterminal("Q"))
                .contains(single));
        assertFalse(Grammars.output, Grammars.output.indexOf("conflict") >= 0);
    }

    @Test
    public void conflictNamesTheInnerNonterminalAndItsShortestInput()
            throws IOException {
        // T = "b" T | "b" | "b" "b" clashes inside T, and the report names T with the shortest
        // input "b" "b" $EOF.
        initial("parsable A = \"a\" T; T = \"b\" T | \"b\" | \"b\" \"b\";");
        assertTrue(Grammars.output, Grammars.output.indexOf(
                ": An LALR(1) conflict for the nonterminal T with the input") >= 0);
        assertTrue(Grammars.output, Grammars.output.indexOf(
                ":         \"b\" \"b\" $EOF  ...") >= 0);
    }
}
