/*
 * Runs one request at a time for the engine. A(D) hands over a request only when the thread is
 * idle, and run waits on this object's monitor, executes the request outside the lock and clears C
 * afterwards. C doubles as the busy flag, so the thread stays busy until execute returns. A() sets
 * closed and interrupts, and the thread ends once it is idle.
 */
package com.fenreren.hil;

import com.fenreren.hil.A.D;

/**
 * A frame thread: executes the requests it takes, one at a time, and sends their replies.
 */
public class F extends Thread {

    private final HILEngine engine;
    /**
     * The request being executed, or <code>null</code> when idle.
     */
    public D C;
    private boolean closed;

    public F(HILEngine engine) {
        this.engine = engine;
    }

    /**
     * Takes a request to execute.
     *
     * @param request the request
     * @return <code>false</code> if this thread is busy with another request
     */
    public synchronized boolean A(D request) {
        // A busy thread refuses the request and keeps no queue, so the request is not stored here.
        if(this.C != null) { return false; }
        this.C = request;
        // Wakes run if it is waiting for work.
        notify();
        return true;
    }

    /**
     * Ends this thread once the connection is closed. A request still waiting for S3 is woken up
     * and fails.
     */
    public synchronized void A() {
        this.closed = true;
        interrupt();
    }

    @Override
    public void run() {
        for (;;) {
            D request;
            synchronized (this) {
                // closed is checked only while idle, so a request already taken still runs to the
                // end.
                while (this.C == null) {
                    if(this.closed) { return; }
                    // An interrupt only ends the wait; the loop then checks closed and C again.
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
                request = this.C;
            }
            try {
                // Executing outside the lock lets A(D) and A() answer while the request runs.
                request.execute(this.engine);
            }
            catch (Throwable t) {
                // A request that throws is reported, and the thread goes on to the next one.
                this.engine.handleProcessError(request, t);
            }
            synchronized (this) {
                // C is cleared only after execute, so A(D) refuses new work until the reply has
                // been sent.
                this.C = null;
            }
        }
    }
}
