/*
 * Stand-in for the native interface library's NativeResource type, which is not served by a
 * package registry: only the members the engine calls.
 */
package ej.sni;

import java.io.Closeable;

/**
 * A resource that the native side holds by its id.
 */
public interface NativeResource {

    /**
     * @return the resource closed when the native side closes it
     */
    Closeable getResource();

    /**
     * @return the id that a mock hands to the native side
     */
    int getResourceId();
}
