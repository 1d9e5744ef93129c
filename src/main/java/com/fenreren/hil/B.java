/*
 * Holds the engine's settings and fills them through parse, which calls parseOption once per
 * option. Each case reads its value through value or number, stores it, and returns how far to
 * move on. Options that are not given keep their defaults: host localhost, port 0 and a 10 second
 * timeout.
 */
package com.fenreren.hil;

import java.io.File;

/**
 * The engine's options, read from its command line.
 */
public class B extends com.fenreren.hil.obfs.A.A.A_2 {

    /**
     * Verbose level: messages of this level and below are shown (-verbose).
     */
    public int A;
    /**
     * Class filter patterns (-excludes).
     */
    public String[] C;
    /**
     * Ends the JVM after the batch (-exit).
     */
    public boolean I;
    /**
     * Properties file loaded into the system properties (-properties).
     */
    public String K;
    /**
     * S3 host (-host).
     */
    public String L = "localhost";
    /**
     * S3 port (-port).
     */
    public int N;
    /**
     * Stop file: connection tries stop once it exists (-stopFile).
     */
    public File R;
    /**
     * Shows the messages marked keep (-keep).
     */
    public boolean T;
    /**
     * Connection timeout in seconds (-timeout).
     */
    public int Z = 10;

    @Override
    protected int parseOption(String[] args, int index) {
        // Option names must match exactly, including case.
        switch (args[index]) {
            case "-host": this.L = value(args, index); break;
            case "-port": this.N = number(args, index); break;
            case "-timeout": this.Z = number(args, index); break;
            case "-stopFile": this.R = new File(value(args, index)); break;
            case "-properties": this.K = value(args, index); break;
            // For example, -excludes a.*,b.C gives the two patterns a.* and b.C.
            case "-excludes": this.C = value(args, index).split(","); break;
            case "-verbose": this.A = number(args, index); break;
            // Flags take no value, so they move on by one.
            case "-keep": this.T = true; return index + 1;
            case "-exit": this.I = true; return index + 1;
            // batchRun reports this message, as in ERROR: Unknown option -nowhere.
            default: throw new IllegalArgumentException("Unknown option " + args[index]);
        }
        // Options with a value skip both the option and its value.
        return index + 2;
    }
}
