/*
 * Builds a character trie from the grammar's string literals, with one state for each distinct
 * prefix of their unescaped characters, and attaches a Terminal to each state that ends a literal.
 * The constructor must see every literal before getTerminal is asked, since getTerminal only walks
 * the same path and reads what the constructor stored there.
 */
package jp.gr.java_conf.koto.notavacc.dfa;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.gr.java_conf.koto.notavacc.lrg.Terminal;
import jp.gr.java_conf.koto.notavacc.parser.Original.StringExpression;

/**
 * The lexical automaton of a grammar's string literals. The state reached by the characters of a
 * literal accepts with that literal's terminal, so equal literals share one terminal.
 */
public final class DeterministicFiniteAutomaton {

    private final State initialState = new State();

    /**
     * @param stringExpressions
     *            every string literal of the grammar
     */
    public DeterministicFiniteAutomaton(Collection stringExpressions) {
        for (Iterator expIt = stringExpressions.iterator(); expIt.hasNext();) {
            StringExpression exp = (StringExpression) expIt.next();
            State state = walk(exp);
            // The first literal to reach a state names its terminal: after "ab", the literal "a\b"
            // reaches the same state, because the backslash takes 'b' as it is, and so gets the
            // terminal named "ab".
            if (state.terminal == null) {
                state.terminal = new Terminal(exp.string().token()
                        .getImage());
            }
        }
    }

    /**
     * @return the terminal that the literal is read as
     */
    public Terminal getTerminal(StringExpression exp) {
        // A literal not given to the constructor ends at a freshly made state, and the result is
        // null.
        return walk(exp).terminal;
    }

    /**
     * Follows the characters of the literal from the initial state, making the states that are
     * missing. The quotes are left out, and a backslash takes the next character as it is.
     */
    private State walk(StringExpression exp) {
        String image = exp.string().token().getImage();
        State state = initialState;
        // Running from 1 to length - 2 skips the quotes; the empty literal "" stays at the initial
        // state, which then carries its terminal.
        for (int i = 1; i < image.length() - 1; i++) {
            char c = image.charAt(i);
            if (c == '\\') {
                c = image.charAt(++i);
            }
            Character key = new Character(c);
            State next = (State) state.characterToState.get(key);
            if (next == null) {
                next = new State();
                state.characterToState.put(key, next);
            }
            state = next;
        }
        return state;
    }

    private static class State {

        public Map characterToState = new HashMap();

        public Terminal terminal;
    }
}
