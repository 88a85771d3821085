/*
 * Each stack is one node holding its top and the rest; push and pop never change a node, so many
 * stacks can share one tail. The empty stack is the single EMPTY_STACK node, recognized by
 * identity.
 */
package jp.gr.java_conf.koto.notavacc.util;

import java.util.Iterator;

/**
 * An immutable stack. A push makes a new stack that shares its argument as its tail, so the
 * stacks pushed from one stack form a tree.
 */
public final class TreeStack {

    public static final TreeStack EMPTY_STACK = new TreeStack(null, null);

    private final Object top;

    private final TreeStack rest;

    private TreeStack(Object top, TreeStack rest) {
        this.top = top;
        this.rest = rest;
    }

    /**
     * Pushing null gives a non-empty stack whose top is null, since emptiness is identity with
     * EMPTY_STACK.
     */
    public static TreeStack push(TreeStack stack, Object object) {
        return new TreeStack(object, stack);
    }

    public static TreeStack pop(TreeStack stack) {
        // Returns the shared tail itself; for EMPTY_STACK this is null.
        return stack.rest;
    }

    public Object top() {
        return top;
    }

    public boolean isEmpty() {
        return this == EMPTY_STACK;
    }

    /**
     * Iterates from the top to the bottom.
     */
    public Iterator iterator() {
        return new Iterator() {
            private TreeStack stack = TreeStack.this;

            public boolean hasNext() {
                return !stack.isEmpty();
            }

            public Object next() {
                Object result = stack.top;
                stack = stack.rest;
                return result;
            }
        };
    }
}
