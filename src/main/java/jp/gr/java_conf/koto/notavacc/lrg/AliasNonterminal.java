/*
 * Never equals a TypeNonterminal of the same name, since Symbol equality compares classes.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * The nonterminal of an alias definition that is not inlined.
 */
public class AliasNonterminal extends Nonterminal {

    public AliasNonterminal(String name) {
        super(name);
    }
}
