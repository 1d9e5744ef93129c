/*
 * Tracks the part of an argument array to send back, as a first index and an element count. A
 * grows the part to the smallest range that covers both.
 */
package com.fenreren.hil;

/**
 * The part of an argument array to send back with the reply.
 */
public class C {

    /**
     * Index of the first element to send.
     */
    public int offset;
    /**
     * Number of elements to send.
     */
    public int length;

    public C(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    /**
     * Widens this part to cover another one too.
     *
     * @param offset the other part's first index
     * @param length the other part's number of elements
     */
    public void A(int offset, int length) {
        // Example: part (2, 3) covers indexes 2 to 4. Widened by (6, 2), end is max(5, 8) = 8,
        // offset 2 and length 6, so index 5 in the gap is covered too.
        int end = Math.max(this.offset + this.length, offset + length);
        this.offset = Math.min(this.offset, offset);
        this.length = end - this.offset;
    }
}
