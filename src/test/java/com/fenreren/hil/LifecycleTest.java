/*
 * Drives the engine with S3Run scripts against the example mock and checks both sides' output.
 * Scripts use type and method requests to get uids, numbered from 1 in request order, then invoke
 * methods by uid with their arguments, close resources or stop S3.
 */
package com.fenreren.hil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start and stop, native resources and verbose output, through the example mock.
 */
public class LifecycleTest {

    /**
     * A start listener that throws, listed before the example mock's.
     */
    public static class FailingStart implements StartListener {

        @Override
        public void start() {
            // Its exception must be reported without stopping the listeners that come after it.
            throw new IllegalStateException("failing start");
        }
    }

    @Test
    public void startListenersRunOnceConnectedDespiteOneThatThrows() throws Exception {
        String printed = new S3Run("", "-verbose", "9").engine;
        // The error follows right after the connection message, and the example mock's listener
        // still runs last.
        assertTrue(printed, printed.contains("INFO: Successfully connected.\nERROR: StartListener error.\njava.lang.IllegalStateException: failing start\n"));
        assertTrue(printed, printed.endsWith("Example mock started\n"));
    }

    @Test
    public void stopListenersAreCalledNewestFirstOnce() throws Exception {
        // The two invokes of listen register stop listeners 1 and 2.
        String listen = "type com/example/Mock\nmethod 1 listen (I)V\ninvoke 1 1\ninvoke 1 2\n";
        // A script ending with stop 1 gives immediate true, and listener 2 runs before listener 1.
        String stopped = new S3Run(listen + "stop 1").engine;
        assertEquals("Example mock started\nstop listener 2 (immediate true)\nstop listener 1 (immediate true)\n", stopped);
        // Without a stop request, the closing connection calls each listener once with immediate
        // false, still newest first.
        String closed = new S3Run(listen).engine;
        assertEquals("Example mock started\nstop listener 2 (immediate false)\nstop listener 1 (immediate false)\n", closed);
    }

    @Test
    public void mockStopEndsTheConnection() throws Exception {
        S3Run run = new S3Run("type com/example/Mock\nmethod 1 stop ()V\ninvoke 1\ntype java/lang/Math");
        // S3's output ends with the engine's stop request and the closed connection, so the later
        // type request gets no answer line.
        assertTrue(run.s3, run.s3.endsWith("method 1 stop ()V -> 1\nstop asked by the engine\nconnection closed\n"));
    }

    @Test
    public void nativeResourcesAreRegisteredFoundReleasedAndClosed() throws Exception {
        // Method uids 1 to 4 are closeFunction, open, find and release, and the three opens return
        // resources 1, 2 and 3.
        S3Run run = new S3Run("handshake 196608 42\nhandshake 196607 42\ntype com/example/Mock\n"
                + "method 1 closeFunction ()I\nmethod 1 open ()I\nmethod 1 find (I)I\nmethod 1 release (I)V\n"
                + "invoke 1\ninvoke 2\ninvoke 2\ninvoke 2\ninvoke 3 1\ninvoke 4 1\ninvoke 3 1\ninvoke 4 1\nclose 2\ninvoke 3 2\nclose 9");
        // The first handshake is accepted with 1 and the second is refused with 0.
        assertTrue(run.s3, run.s3.startsWith("handshake 196608 42 -> 1\nhandshake 196607 42 -> 0\n"));
        assertTrue(run.s3, run.s3.contains("invoke 1 -> status 0 return 42\nregister native resource 1\ninvoke 2 -> status 0 return 1\n"));
        // Once released, resource 1 can no longer be found or released, which gives status 1;
        // close for the unknown id 9 is still answered closed.
        assertTrue(run.s3, run.s3.contains("invoke 3 1 -> status 0 return 1\nunregister native resource 1\ninvoke 4 1 -> status 0\n"
                + "invoke 3 1 -> status 1\ninvoke 4 1 -> status 1\nclose 2 -> closed\ninvoke 3 2 -> status 1\nclose 9 -> closed\n"));
        // Resource 1 is released without being closed; 2 is closed by S3, 3 when the connection ends.
        assertEquals("Example mock started\nnative resource 2 closed\nnative resource 3 closed\n", run.engine);
    }

    @Test
    public void verboseShowsMessagesOfItsLevelAndBelow() throws Exception {
        // The type com/missing/Mock and method uid 9 are unknown, so the invoke fails with errors
        // that only some verbose levels show.
        String script = "type com/missing/Mock\ninvoke 9";
        // With no -verbose option, no error is printed.
        assertEquals("Example mock started\n", new S3Run(script).engine);
        String errors = new S3Run(script, "-verbose", "1").engine;
        assertTrue(errors, errors.startsWith("Example mock started\nERROR: Inconsistent Mock implementation"));
        // Level 2 adds the INFO try messages but not the request stack trace.
        String tries = new S3Run(script, "-verbose", "2").engine;
        assertTrue(tries, tries.contains("INFO: Try 1\n") && tries.contains("ERROR: Inconsistent Mock implementation"));
        assertFalse(tries, tries.contains("Request execution error"));
        String traces = new S3Run(script, "-verbose", "9").engine;
        // Level 9 also prints the unknown-method exception and its stack trace.
        assertTrue(traces, traces.contains("ERROR: Request execution error:\njava.lang.IllegalArgumentException: Unknown method\n\tat "));
    }
}
