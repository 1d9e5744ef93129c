/*
 * Stores values under int keys in a HashMap: A(int, Object) writes and B(int) reads, and a missing
 * key reads as null, the same as a key mapped to null.
 */
package com.com.is2t.hil.obfs.mt.E;

import java.util.HashMap;

/**
 * Map with int keys.
 */
public class X {

    private final HashMap<Integer, Object> entries = new HashMap<>();

    /**
     * Maps a key to a value, replacing any previous value.
     *
     * @param key   the key
     * @param value the value
     */
    public void A(int key, Object value) {
        this.entries.put(key, value);
    }

    /**
     * @param key the key
     * @return the value mapped to the key, or <code>null</code>
     */
    public Object B(int key) {
        // The int key is boxed to Integer, so keys are compared by value.
        return this.entries.get(key);
    }
}
