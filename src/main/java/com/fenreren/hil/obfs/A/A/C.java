/*
 * Drives a batch program in a fixed order: create the options and the error handler, parse the
 * command line, then initialize and run. Subclasses supply each of these steps and the verbose
 * output. A parse error ends the sequence before initialize.
 */
package com.fenreren.hil.obfs.A.A;

/**
 * A program run in batch: reads its command line into its options, then initializes and runs.
 */
public abstract class C {

    /**
     * The options read from the command line.
     */
    protected A_2 F_2;

    /**
     * Reads the command line into new options, then initializes and runs. A bad command line is
     * reported through the error handler and nothing runs.
     *
     * @param args the command line
     */
    public void batchRun(String[] args) {
        // Each call creates fresh options, so a second batchRun does not inherit values from the
        // first.
        this.F_2 = newOptions();
        // The error handler exists before parsing starts, so it is ready when a parse error is
        // reported.
        com.fenreren.hil.obfs.A.A.A.C errorHandler = newErrorHandler();
        try {
            this.F_2.parse(args);
        }
        catch (IllegalArgumentException e) {
            errorHandler.report(e.getMessage());
            // Returning here means a bad command line never reaches initialize or run, so no
            // connection is tried.
            return;
        }
        initialize();
        run();
    }

    public abstract void initialize();

    public abstract com.fenreren.hil.obfs.A.A.A.C newErrorHandler();

    public abstract A_2 newOptions();

    /**
     * @param level the message level
     * @param keep  <code>true</code> for a message marked keep
     * @return <code>true</code> if such a message is shown
     */
    public abstract boolean canVerbose(int level, boolean keep);

    public abstract void verbose(int level, String message, boolean keep);

    public void verbose(int level, String message) {
        // Messages sent through this overload are never marked keep.
        verbose(level, message, false);
    }

    public abstract void run();
}
