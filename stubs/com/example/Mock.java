/*
 * Example mock: a stand-in for a user's mock, which stands outside the project. S3 invokes its
 * public static methods in place of native methods; they use the engine's API.
 */
package com.example;

import com.fenreren.hil.HILEngine;
import com.fenreren.hil.StartListener;

public class Mock implements StartListener {

    private static int[] lastImmortal;

    /**
     * @return the sum of the arguments when <code>add</code>, else 0
     */
    public static double mix(int i, long j, boolean add, float f, double d) {
        return add ? (double) i + j + f + d : 0;
    }

    public static void idle() {
    }

    /**
     * Flushes an array that is no argument: throws IllegalArgumentException.
     */
    public static void flushOther() {
        HILEngine.get().flushContent(new int[1]);
    }

    /**
     * Adds 1 to <code>count</code> elements of both arrays from <code>from</code>, and flushes those
     * parts when <code>flush</code>.
     */
    public static void increment(int[] ints, byte[] bytes, int from, int count, boolean flush) {
        for (int i = from; i < from + count; i++) {
            ints[i]++;
            bytes[i]++;
        }
        if(flush) {
            HILEngine.get().flushContent(ints, from, count);
            HILEngine.get().flushContent(bytes, from, count);
        }
    }

    /**
     * Adds 1 to each element of an immortal array, with S3's content.
     *
     * @return <code>true</code> if it is the array of the previous call
     */
    public static boolean incrementImmortal(int[] immortal) {
        boolean same = immortal == lastImmortal;
        lastImmortal = immortal;
        HILEngine.get().refreshContent(immortal);
        for (int i = 0; i < immortal.length; i++) {
            immortal[i]++;
        }
        HILEngine.get().flushContent(immortal);
        return same;
    }

    /**
     * Copies the content of a resource into <code>content</code>.
     *
     * @param name    the resource's name, a C string
     * @param content the array to fill
     * @return the resource's size, or -1 if there is none
     */
    public static int resource(byte[] name, byte[] content) {
        byte[] resource = HILEngine.get().getResourceContent(HILEngine.get().toJavaString(name));
        if(resource == null) { return -1; }
        int length = Math.min(resource.length, content.length);
        System.arraycopy(resource, 0, content, 0, length);
        HILEngine.get().flushContent(content, 0, length);
        return resource.length;
    }

    public static void suspend() {
        HILEngine.get().notifySuspendStart();
        HILEngine.get().notifySuspendEnd();
    }

    /**
     * Writes "Hello " and a name into <code>greeting</code>, as C strings.
     */
    public static void greet(byte[] name, byte[] greeting) {
        HILEngine.get().toCString("Hello " + HILEngine.get().toJavaString(name), greeting);
    }

    /**
     * Runs once the engine is connected: listed in
     * <code>META-INF/services/com.fenreren.hil.StartListener</code>.
     */
    @Override
    public void start() {
        System.out.println("Example mock started");
    }

    /**
     * Adds a stop listener that prints its number.
     */
    public static void listen(int number) {
        HILEngine.get().addStopListener(immediate -> System.out.println("stop listener " + number + " (immediate " + immediate + ")"));
    }

    public static void stop() {
        HILEngine.get().stop();
    }

    public static int closeFunction() {
        return HILEngine.get().getNativeResourceCloseFunctionId();
    }

    /**
     * Registers a native resource that prints when it is closed.
     *
     * @return its id, for S3
     */
    public static int open() {
        int[] id = new int[1];
        id[0] = HILEngine.get().registerNativeResource(() -> System.out.println("native resource " + id[0] + " closed")).getResourceId();
        return id[0];
    }

    public static int find(int id) {
        return HILEngine.get().getNativeResource(id).getResourceId();
    }

    public static void release(int id) {
        HILEngine.get().unregisterNativeResource(id);
    }
}
