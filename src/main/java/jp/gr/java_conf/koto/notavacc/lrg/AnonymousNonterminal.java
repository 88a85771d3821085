/*
 * Names each instance from a static counter, giving $anonymous0, $anonymous1 and so on.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * A nonterminal made by the generator for a shared state. Each instance gets a number of its own,
 * so anonymous nonterminals are equal only to themselves.
 */
public class AnonymousNonterminal extends Nonterminal {

    /**
     * Shared by every generator in the JVM and never reset.
     */
    private static int numberOfInstance = 0;

    public AnonymousNonterminal() {
        super("$anonymous" + numberOfInstance++);
    }
}
