/*
 * Runs the engine against S3 through S3Run and checks connection behavior from the printed output.
 * It covers retrying until S3 listens, giving up after the timeout, stopping on a stop file,
 * loading properties, exiting the JVM with -exit, and reporting bad command lines. Tests that need
 * no S3 use freePort, so nothing answers the engine.
 */
package com.fenreren.hil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import s3.S3;

public class ConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String freePort() throws Exception {
        // Port 0 lets the system pick a free port, and closing the socket leaves that port with
        // nothing listening on it.
        try (ServerSocket socket = S3Run.listen(0)) {
            return Integer.toString(socket.getLocalPort());
        }
    }

    @Test
    public void retriesUntilS3Listens() throws Exception {
        // Verbose level 2 shows INFO messages, including the try count, and the script asks for
        // the type java/lang/Math.
        S3Run run = new S3Run(700, "type java/lang/Math", "-verbose", "2");
        assertTrue(run.engine, run.engine.contains("INFO: Try 2"));
        assertTrue(run.engine, run.engine.contains("INFO: Successfully connected."));
        // S3's output shows the type request answered with uid 1.
        assertTrue(run.s3, run.s3.contains("type java/lang/Math -> 1"));
    }

    @Test
    public void givesUpAfterTimeout() throws Exception {
        long start = System.nanoTime();
        // With a 1 second timeout and nothing listening, the run must fail no earlier than 1000 ms
        // and before 5000 ms.
        String printed = S3Run.engine("-port", freePort(), "-timeout", "1", "-verbose", "1");
        long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertTrue(printed, printed.startsWith("ERROR: Connection failed ("));
        assertTrue("" + millis, millis >= 1000 && millis < 5000);
    }

    @Test
    public void stopsAtOnceWhenStopFileExists() throws Exception {
        File stop = this.folder.newFile("stop");
        long start = System.nanoTime();
        // The stop file exists before the engine starts, so the engine stops within 3 seconds even
        // though the timeout is 30.
        String printed = S3Run.engine("-port", freePort(), "-timeout", "30", "-stopFile", stop.getPath(), "-verbose", "2");
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) < 3000);
        assertTrue(printed, printed.contains("INFO: Connection stopped (File '" + stop.getAbsolutePath() + "' exists)"));
    }

    @Test
    public void loadsPropertiesBeforeConnecting() throws Exception {
        File properties = this.folder.newFile("hil.properties");
        try (FileWriter writer = new FileWriter(properties)) {
            writer.write("hil.test.property=loaded\n");
        }
        // Even with a timeout of 0, the properties end up in this JVM's system properties.
        S3Run.engine("-port", freePort(), "-timeout", "0", "-properties", properties.getPath());
        assertEquals("loaded", System.getProperty("hil.test.property"));
    }

    @Test
    public void exitEndsTheJvmWithZeroOnceTheConnectionCloses() throws Exception {
        ServerSocket server = S3Run.listen(0);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The engine runs in a separate JVM because -exit ends the process; that JVM loads the
        // compiled classes from target/classes.
        Process engine = new ProcessBuilder(java, "-cp", "target/classes", "com.fenreren.hil.HILEngine", "-exit", "-port", "" + server.getLocalPort()).start();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // S3 serves its one-line script on the listening socket; the engine JVM must then end
        // within 10 seconds with exit value 0.
        new S3(new PrintStream(printed, true), null).run(server, Collections.singletonList("type java/lang/Math"));
        assertTrue(engine.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, engine.exitValue());
        assertTrue(printed.toString(), printed.toString().contains("type java/lang/Math -> 1"));
    }

    @Test
    public void badCommandLineIsReportedAndNothingRuns() {
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // System.err is captured here and restored in the finally block, even if a run throws.
        System.setErr(new PrintStream(errors, true));
        String printed;
        try {
            // A bad -port value and an unknown option each print one ERROR line and nothing else.
            printed = S3Run.engine("-verbose", "2", "-port", "x") + S3Run.engine("-verbose", "2", "-nowhere");
        }
        finally {
            System.setErr(err);
        }
        assertEquals("", printed);
        assertEquals("ERROR: Invalid number for -port: x" + System.lineSeparator() + "ERROR: Unknown option -nowhere" + System.lineSeparator(), errors.toString());
        // No Try line shows that no connection was attempted.
        assertFalse(errors.toString().contains("Try"));
    }
}
