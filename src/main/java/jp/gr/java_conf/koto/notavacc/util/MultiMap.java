/*
 * Keeps each key's values in a LinkedHashSet made on first use, so adding a value twice under one
 * key stores it once.
 */
package jp.gr.java_conf.koto.notavacc.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A map from a key to a set of values. Keys and values keep their insertion order.
 */
public class MultiMap extends LinkedHashMap {

    public void add(Object key, Object value) {
        valueSetFor(key).add(value);
    }

    /**
     * An empty collection still creates the key with an empty set, so getValueSet then returns an
     * empty set rather than null.
     */
    public void addAll(Object key, Collection values) {
        valueSetFor(key).addAll(values);
    }

    /**
     * @return the values of the key, or null when the key is absent
     */
    public Set getValueSet(Object key) {
        return (Set) get(key);
    }

    private Set valueSetFor(Object key) {
        Set result = getValueSet(key);
        if (result == null) {
            result = new LinkedHashSet();
            put(key, result);
        }
        return result;
    }
}
