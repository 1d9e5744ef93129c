/*
 * Carries request 12. A reads the 8-byte id of a native resource, and execute asks the engine to
 * close it and then replies with the bare 7-byte header.
 */
package com.fenreren.hil.A;

import com.fenreren.hil.HILEngine;

import java.io.IOException;
import java.io.InputStream;

/**
 * Request 12: S3 closes a native resource.
 */
public class B extends D {

    private long resourceId;

    public B(int uid) {
        super(uid);
    }

    @Override
    public void A(HILEngine engine, InputStream in, int length) throws IOException {
        this.resourceId = HILEngine.readU8(in);
    }

    @Override
    public void execute(HILEngine engine) {
        // The cast keeps only the low 32 bits of the 8-byte id.
        engine.closeNativeResource((int) this.resourceId);
        sendReply(engine, 12, new byte[7]);
    }
}
