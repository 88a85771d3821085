/*
 * Never equals a string literal's Terminal with the same name, since Symbol equality compares
 * classes.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * The terminal of a token reservation, named by its identifier.
 */
public class NamedTerminal extends Terminal {

    public NamedTerminal(String name) {
        super(name);
    }
}
