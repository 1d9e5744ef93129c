/*
 * Checks how the engine resolves S3's type and method requests to uids, where 0 marks a type or
 * method that is excluded, cannot be loaded or does not exist. It also checks E's answers for a
 * fixed set of patterns.
 */
package com.fenreren.hil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResolutionTest {

    /**
     * A mock method with a parameter of each kind the descriptor parser reads.
     */
    public static void all(byte b, char c, double d, float f, int i, long j, short s, boolean z, int[] ints, String[][] strings, Object object) {
    }

    @Test
    public void typeGetsUidUnlessExcludedOrUnknown() throws Exception {
        // The hidden type matches the exclude pattern and the missing one cannot be loaded. Both
        // get 0, but only the missing one is logged as an error.
        S3Run run = new S3Run("type java/lang/Math\ntype com/hidden/Mock\ntype com/missing/Mock", "-excludes", "com.hidden.*", "-verbose", "1");
        assertTrue(run.s3, run.s3.contains("type java/lang/Math -> 1\ntype com/hidden/Mock -> 0\ntype com/missing/Mock -> 0\n"));
        assertTrue(run.engine, run.engine.contains("ERROR: Inconsistent Mock implementation: the type 'com/missing/Mock' cannot be loaded"));
        // An excluded type is never loaded, so it is not reported as missing.
        assertFalse(run.engine, run.engine.contains("com/hidden"));
    }

    @Test
    public void methodGetsUidUnlessExcludedOrMissing() throws Exception {
        // System gets type uid 1 and Arrays uid 2. An exclude can name a single method, so sort
        // gets 0 while binarySearch of the same type still resolves.
        S3Run run = new S3Run("type java/lang/System\ntype java/util/Arrays\n"
                + "method 1 arraycopy (Ljava/lang/Object;ILjava/lang/Object;II)V\n"
                + "method 2 binarySearch ([JJ)I\n"
                + "method 2 sort ([I)V\n"
                + "method 2 nowhere ()V\n"
                + "method 9 arraycopy (Ljava/lang/Object;ILjava/lang/Object;II)V", "-excludes", "java.util.Arrays.sort");
        // Of these lines, only arraycopy's resolves to uid 1 and ends in "V".
        assertTrue(run.s3, run.s3.contains("V -> 1\n"));
        assertTrue(run.s3, run.s3.contains("binarySearch ([JJ)I -> 2\n"));
        assertTrue(run.s3, run.s3.contains("sort ([I)V -> 0\n"));
        assertTrue(run.s3, run.s3.contains("nowhere ()V -> 0\n"));
        // Type uid 9 was never handed out, so the method resolves to 0.
        assertTrue(run.s3, run.s3.contains("method 9 arraycopy (Ljava/lang/Object;ILjava/lang/Object;II)V -> 0\n"));
    }

    @Test
    public void descriptorOfEveryParameterKindIsParsed() throws Exception {
        // The descriptor holds every primitive letter, a primitive array, a nested object array
        // and an object, matching the all method above.
        S3Run run = new S3Run("type com/fenreren/hil/ResolutionTest\nmethod 1 all (BCDFIJSZ[I[[Ljava/lang/String;Ljava/lang/Object;)V");
        assertTrue(run.s3, run.s3.contains("Ljava/lang/Object;)V -> 1\n"));
    }

    @Test
    public void filterMatchesByPrefixOrExactly() {
        E filter = new E(new String[] { "java.util.*", "com.example.Mock", "java.lang.Math.max" });
        assertTrue(filter.A("java.util.List"));
        assertFalse(filter.A("java.utilities.List"));
        assertTrue(filter.A("com.example.Mock"));
        assertFalse(filter.A("com.example.MockTwo"));
        assertFalse(filter.A("java.lang.Math"));
        assertTrue(filter.A(Math.class, "max", "(II)I"));
        assertFalse(filter.A(Math.class, "min", "(II)I"));
        assertFalse(new E(null).A("java.lang.String"));
    }
}
