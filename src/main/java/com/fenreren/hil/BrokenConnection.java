/*
 * Unchecked failure for a bad or missing S3 answer, with no message.
 */
package com.fenreren.hil;

/**
 * Thrown when S3 answers a request with a failure or does not answer it.
 */
public class BrokenConnection extends RuntimeException {

    public BrokenConnection() {
    }
}
