/*
 * Wraps an ArrayList of objects that only grows by appending. Callers read the count with B() and
 * then copy the elements out with B(Object[]), so the size of the array they pass should come from
 * B().
 */
package com.com.is2t.hil.obfs.mt.E;

import java.util.ArrayList;

/**
 * List of objects.
 */
public class Q {

    private final ArrayList<Object> elements = new ArrayList<>();

    /**
     * Adds an element at the end of the list.
     *
     * @param element the element to add
     */
    public void A(Object element) {
        this.elements.add(element);
    }

    /**
     * @return the number of elements
     */
    public int B() {
        return this.elements.size();
    }

    /**
     * Copies the elements into an array of the list's size.
     *
     * @param array the array to fill
     */
    public void B(Object[] array) {
        // ArrayList.toArray fills the given array only when it holds at least B() elements;
        // otherwise it fills a new array, which is not returned here. A longer array gets null
        // right after the last element.
        this.elements.toArray(array);
    }
}
