/*
 * Drives the example mock through S3Run and checks both outputs. The first is S3's printed lines:
 * each script line followed by "-> status N", an optional return and, for each array parameter,
 * "-" or the flushed "[from+count]=[values]". The second is the engine's standard output, which is
 * checked for failures.
 */
package com.fenreren.hil;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The mock API, through the example mock.
 */
public class MockTest {

    /**
     * The type and its first method both get uid 1, so every invoke line passed here starts with
     * "invoke 1".
     */
    private static S3Run run(String method, String... invokes) throws Exception {
        return new S3Run("type com/example/Mock\nmethod 1 " + method + "\n" + String.join("\n", invokes), "-verbose", "9");
    }

    @Test
    public void invokeSendsArgumentsAndReturnsValue() throws Exception {
        S3Run run = new S3Run("type com/example/Mock\nmethod 1 mix (IJZFD)D\nmethod 1 idle ()V\nmethod 1 flushOther ()V\n"
                + "invoke 1 3 10000000000 1 0.5 0.25\ninvoke 2\ninvoke 3\ninvoke 99", "-verbose", "9");
        // 3 + 10000000000 + 0.5 + 0.25 = 10000000003.75, printed as 1.000000000375E10; the long
        // exceeds the int range, so it must travel as 8 bytes.
        assertTrue(run.s3, run.s3.contains("invoke 1 3 10000000000 1 0.5 0.25 -> status 0 return 1.000000000375E10\n"));
        assertTrue(run.s3, run.s3.contains("invoke 2 -> status 0\n"));
        assertTrue(run.s3, run.s3.contains("invoke 3 -> status 1\n"));
        // Uid 99 was never resolved, so S3 sends it with no arguments, and the invoke fails.
        assertTrue(run.s3, run.s3.contains("invoke 99 -> status 1\n"));
        // flushContent of an array that is no argument throws in the mock.
        assertTrue(run.engine, run.engine.contains("ERROR: Request execution error:\njava.lang.IllegalArgumentException\n"));
        assertTrue(run.engine, run.engine.contains("at com.example.Mock.flushOther"));
    }

    @Test
    public void flushedPartsOfArgumentArraysComeBack() throws Exception {
        S3Run run = run("increment ([I[BIIZ)V", "invoke 1 [1,2,3,4] [5,6,7,8] 1 2 1", "invoke 1 [1,2,3,4] [5,6,7,8] 1 2 0");
        // Indexes 1 and 2 are incremented: 2,3 become 3,4 and 6,7 become 7,8. The second call does
        // not flush, so it shows "-" for both arrays.
        assertTrue(run.s3, run.s3.contains("-> status 0 [1+2]=[3, 4] [1+2]=[7, 8]\n"));
        assertTrue(run.s3, run.s3.contains("-> status 0 - -\n"));
    }

    @Test
    public void immortalArrayIsKeptAndSynchronizedWithS3() throws Exception {
        S3Run run = run("incrementImmortal ([I)Z", "immortal 7 [I 10,20,30", "invoke 1 #7", "invoke 1 #7");
        // S3 keeps what the mock flushed, so the second refresh starts at 11,21,31. Returning true
        // shows that the engine passed the same Java array again.
        assertTrue(run.s3, run.s3.contains("refresh immortal 7 [0+3] [10, 20, 30]\nflush immortal 7 [0+3] [11, 21, 31]\ninvoke 1 #7 -> status 0 return false -\n"));
        assertTrue(run.s3, run.s3.contains("refresh immortal 7 [0+3] [11, 21, 31]\nflush immortal 7 [0+3] [12, 22, 32]\ninvoke 1 #7 -> status 0 return true -\n"));
    }

    @Test
    public void resourceContentComesFromS3() throws Exception {
        S3Run run = run("resource ([B[B)I", "invoke 1 [47,104,101,108,108,111,46,116,120,116,0] [0,0,0,0,0]", "invoke 1 [47,110,111,0] [0]",
                "invoke 1 [104,0] [0]");
        // Request numbers are S3 frame ids: type is 1 and method is 2, so the invokes are 3 and 4.
        assertTrue(run.s3, run.s3.contains("resource hello.txt for request 3: 10 bytes\n"));
        // The 10-byte resource is cut to fit the 5-byte array, yet the return stays 10.
        assertTrue(run.s3, run.s3.contains("-> status 0 return 10 - [0+5]=[72, 101, 108, 108, 111]\n"));
        assertTrue(run.s3, run.s3.contains("resource no for request 4: missing\n"));
        assertTrue(run.s3, run.s3.contains("[47,110,111,0] [0] -> status 0 return -1 - -\n"));
        assertTrue(run.s3, run.s3.contains("[104,0] [0] -> status 1 - -\n"));
        assertTrue(run.engine, run.engine.contains("java.lang.IllegalArgumentException: h\n"));
    }

    @Test
    public void suspendNotificationsCarryTheExecutingRequest() throws Exception {
        S3Run run = run("suspend ()V", "invoke 1");
        assertTrue(run.s3, run.s3.contains("suspend start for request 3\nsuspend end for request 3\ninvoke 1 -> status 0\n"));
    }

    @Test
    public void cStringsAreReadAndWrittenWithTheirZero() throws Exception {
        S3Run run = run("greet ([B[B)V", "invoke 1 [66,111,98,0,9] [9,9,9,9,9,9,9,9,9,9,9,9]");
        // Ten bytes come back: six of "Hello ", three of the name and the closing zero. The 9
        // after the input's zero is never read.
        assertTrue(run.s3, run.s3.contains("-> status 0 - [0+10]=[72, 101, 108, 108, 111, 32, 66, 111, 98, 0]\n"));
    }
}
