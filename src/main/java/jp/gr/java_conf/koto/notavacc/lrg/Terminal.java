/*
 * Plain terminals come from string literals, whose names start with a quote, so no literal's
 * terminal can equal EOF.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * A terminal symbol. A string literal's terminal is named by the literal with its quotes.
 */
public class Terminal extends Symbol {

    /**
     * The end of the input.
     */
    public static final Terminal EOF = new Terminal("$EOF");

    public Terminal(String name) {
        super(name);
    }
}
