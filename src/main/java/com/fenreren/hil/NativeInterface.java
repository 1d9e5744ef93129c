/*
 * Lists what a mock can call during an invoke: stop listeners and stop, moving array content
 * between S3 and the JVM, and reading S3 resources. Immortal arrays are fetched and sent on
 * demand, while other argument arrays only go back with the invoke reply, and only for the parts
 * that flushContent marked.
 */
package com.fenreren.hil;

/**
 * The API that mocks call: arrays shared with S3, resources and stop.
 */
public interface NativeInterface {

    /**
     * Adds a listener called once when S3 stops or closes the connection.
     *
     * @param listener the listener
     */
    void addStopListener(StopListener listener);

    /**
     * Asks S3 to stop.
     */
    void stop();

    /**
     * Gets the content of an immortal array from S3; other arrays are left unchanged.
     *
     * @param array the array
     */
    void refreshContent(Object array);

    /**
     * Same as refreshContent(Object), limited to length elements starting at index offset.
     */
    void refreshContent(Object array, int offset, int length);

    /**
     * Gets the content of an immortal array from S3.
     *
     * @param array the immortal array
     */
    void refreshImmortalContent(Object array);

    /**
     * Same as refreshImmortalContent(Object), limited to length elements starting at index offset.
     */
    void refreshImmortalContent(Object array, int offset, int length);

    /**
     * Sends the content of an immortal array to S3, or marks that part of an argument array to be
     * sent back with the reply.
     *
     * @param array the array
     */
    void flushContent(Object array);

    /**
     * Same as flushContent(Object), but sends or marks only length elements starting at index
     * offset.
     */
    void flushContent(Object array, int offset, int length);

    /**
     * Sends the content of an immortal array to S3.
     *
     * @param array the immortal array
     */
    void flushImmortalContent(Object array);

    /**
     * Same as flushImmortalContent(Object), limited to length elements starting at index offset.
     */
    void flushImmortalContent(Object array, int offset, int length);

    /**
     * @param array the array
     * @return <code>true</code> if the array is an immortal array
     */
    boolean isImmortal(Object array);

    /**
     * Gets the content of a resource from S3.
     *
     * @param path the resource name, starting with '/'
     * @return the content, or <code>null</code> if S3 has no such resource
     */
    byte[] getResourceContent(String path);
}
