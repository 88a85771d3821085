/*
 * Adds a size count and duplicate suppression on top of TreeStack, while membership, equality and
 * hashing come from AbstractSet walking the stack, so contains takes time linear in the size.
 */
package jp.gr.java_conf.koto.notavacc.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * An immutable set kept on a TreeStack, so sets pushed from one set share their elements. It is
 * equal to any java.util.Set with the same elements.
 */
public final class TreeStackSet extends AbstractSet {

    public static final TreeStackSet EMPTY_SET = new TreeStackSet(
            TreeStack.EMPTY_STACK, 0);

    private final TreeStack stack;

    private final int size;

    private TreeStackSet(TreeStack stack, int size) {
        this.stack = stack;
        this.size = size;
    }

    /**
     * @return the set with the element added; the set itself when it holds the element already
     */
    public static TreeStackSet push(TreeStackSet set, Object element) {
        // Returning the same instance keeps size equal to the number of distinct elements.
        if (set.contains(element)) {
            return set;
        }
        return new TreeStackSet(TreeStack.push(set.stack, element),
                set.size + 1);
    }

    public static TreeStackSet pushAll(TreeStackSet set, TreeStackSet elements) {
        // elements is read newest first, so if it iterates b then a, the result iterates a, b and
        // then the old elements.
        for (Iterator elementIt = elements.iterator(); elementIt.hasNext();) {
            set = push(set, elementIt.next());
        }
        return set;
    }

    public Iterator iterator() {
        return stack.iterator();
    }

    public int size() {
        return size;
    }
}
