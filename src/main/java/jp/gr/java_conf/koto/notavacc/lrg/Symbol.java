/*
 * Gives every symbol kind equality by exact class and name, and a hash from the name alone.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * A grammar symbol. Symbols of the same class and name are equal, so a symbol can be looked up
 * with a fresh instance.
 */
public abstract class Symbol {

    private final String name;

    protected Symbol(String name) {
        this.name = name;
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * The classes must match exactly, so Terminal("x") and NamedTerminal("x") are unequal while
     * hashing alike.
     */
    public boolean equals(Object rhs) {
        return rhs != null && rhs.getClass() == getClass()
               && name.equals(((Symbol) rhs).name);
    }

    public String toString() {
        return name;
    }
}
