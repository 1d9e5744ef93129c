/*
 * Stores values in an IdentityHashMap, so a key finds its value only when the very same object is
 * passed back. A(Object, Object) writes and A(Object) reads.
 */
package com.com.is2t.hil.obfs.mt.E;

import java.util.IdentityHashMap;

/**
 * Map whose keys are compared by identity, not by content.
 */
public class e {

    private final IdentityHashMap<Object, Object> entries = new IdentityHashMap<>();

    /**
     * Maps a key to a value, replacing any previous value.
     *
     * @param key   the key
     * @param value the value
     */
    public void A(Object key, Object value) {
        this.entries.put(key, value);
    }

    /**
     * @param key the key
     * @return the value mapped to this very key, or <code>null</code>
     */
    public Object A(Object key) {
        // Two distinct but equal objects, such as two equal strings, are separate keys here, and
        // an unmapped key reads as null.
        return this.entries.get(key);
    }
}
