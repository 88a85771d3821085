/*
 * Common base of the nonterminal kinds; it adds nothing to Symbol.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

public abstract class Nonterminal extends Symbol {

    protected Nonterminal(String name) {
        super(name);
    }
}
