/*
 * Carries request 9. A reads one byte, where nonzero means immediate, and execute passes that flag
 * to the stop listeners before replying with the bare header.
 */
package com.fenreren.hil.A;

import com.fenreren.hil.HILEngine;

import java.io.IOException;
import java.io.InputStream;

/**
 * Request 9: S3 stops; the stop listeners are notified.
 */
public class G extends D {

    private boolean immediate;

    public G(int uid) {
        super(uid);
    }

    @Override
    public void A(HILEngine engine, InputStream in, int length) throws IOException {
        this.immediate = HILEngine.readU1(in) != 0;
    }

    @Override
    public void execute(HILEngine engine) {
        // The listeners run before the reply is sent.
        engine.notifyStopListeners(this.immediate);
        sendReply(engine, 9, new byte[7]);
    }
}
