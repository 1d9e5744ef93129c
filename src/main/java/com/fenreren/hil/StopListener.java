package com.fenreren.hil;

/**
 * Called when S3 stops or the connection to S3 closes.
 */
public interface StopListener {

    /**
     * @param immediate <code>true</code> if S3 stops at once
     */
    void stop(boolean immediate);
}
