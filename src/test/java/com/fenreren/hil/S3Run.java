/*
 * Runs the engine's batchRun against an S3 peer on a loopback port and keeps both outputs. The
 * peer runs its script on its own thread while the engine's System.out is captured. The port comes
 * from binding port 0, and "-port" with that port is appended to the options.
 */
package com.fenreren.hil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import s3.S3;

/**
 * Runs the engine against the S3 stand-in through a loopback socket.
 */
final class S3Run {

    /** What the stand-in printed. */
    final String s3;
    /** What the engine printed on the standard output. */
    final String engine;

    /**
     * @param listenAfter milliseconds to wait before the stand-in listens
     * @param script      the stand-in's script, one request a line
     * @param options     the engine's options, but the port
     */
    S3Run(long listenAfter, String script, String... options) throws Exception {
        ServerSocket server = listen(0);
        int port = server.getLocalPort();
        // With a delay, the bound socket is closed and reopened on the same port only after
        // listenAfter ms, so the engine starts while nothing listens there.
        if(listenAfter > 0) { server.close(); }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread standIn = new Thread(() -> {
            try {
                Thread.sleep(listenAfter);
                new S3(new PrintStream(printed, true), new File("stubs/s3/resources")).run(listenAfter > 0 ? listen(port) : server, Arrays.asList(script.split("\n")));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
        standIn.start();
        String[] args = Arrays.copyOf(options, options.length + 2);
        args[options.length] = "-port";
        args[options.length + 1] = Integer.toString(port);
        this.engine = engine(args);
        // Waits at most 10 seconds, so a hung peer leaves s3 holding only what it printed so far.
        standIn.join(10000);
        this.s3 = printed.toString();
    }

    S3Run(String script, String... options) throws Exception {
        this(0, script, options);
    }

    static ServerSocket listen(int port) throws Exception {
        return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    }

    /**
     * Runs the engine from its command line.
     *
     * @return what it printed on the standard output
     */
    static String engine(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new HILEngine().batchRun(args);
        }
        finally {
            // System.out is restored in finally, so a run that throws does not leave it redirected
            // for later tests.
            System.setOut(out);
        }
        return printed.toString();
    }
}
