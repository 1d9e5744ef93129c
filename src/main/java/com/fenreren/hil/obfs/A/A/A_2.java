/*
 * Walks a command line from its first argument: parse hands each index to the subclass's
 * parseOption, which returns the index of the next option. value and number read an option's
 * argument and throw IllegalArgumentException with a message ready to report.
 */
package com.fenreren.hil.obfs.A.A;

/**
 * Options read from a command line. A bad command line throws
 * <code>IllegalArgumentException</code> with the message to report.
 */
public abstract class A_2 {

    /**
     * Reads a whole command line.
     *
     * @param args the command line
     */
    public void parse(String[] args) {
        // parseOption must return an index greater than the one it got, or this loop never ends;
        // an empty command line reads nothing.
        for (int i = 0; i < args.length;) {
            i = parseOption(args, i);
        }
    }

    /**
     * Reads the option at a given index.
     *
     * @param args  the command line
     * @param index the option's index
     * @return the index of the next option
     */
    protected abstract int parseOption(String[] args, int index);

    /**
     * @param args  the command line
     * @param index the option's index
     * @return the value that follows the option
     */
    protected String value(String[] args, int index) {
        // Example: a command line that ends with -port throws Missing value for -port.
        if(index + 1 >= args.length) { throw new IllegalArgumentException("Missing value for " + args[index]); }
        return args[index + 1];
    }

    /**
     * @param args  the command line
     * @param index the option's index
     * @return the number that follows the option
     */
    protected int number(String[] args, int index) {
        String value = value(args, index);
        try {
            // Example: -port x throws Invalid number for -port: x, with the original parse
            // exception dropped.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number for " + args[index] + ": " + value);
        }
    }
}
