/*
 * Never equals an AliasNonterminal of the same name, since Symbol equality compares classes.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * The nonterminal of a type definition.
 */
public class TypeNonterminal extends Nonterminal {

    public TypeNonterminal(String name) {
        super(name);
    }
}
