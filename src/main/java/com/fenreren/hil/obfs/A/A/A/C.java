/*
 * Prints command-line errors to standard error, each after an ERROR: prefix.
 */
package com.fenreren.hil.obfs.A.A.A;

/**
 * Reports the errors of a command line.
 */
public class C {

    /**
     * Reports an error on the standard error stream.
     *
     * @param message the error
     */
    public void report(String message) {
        System.err.println("ERROR: " + message);
    }
}
