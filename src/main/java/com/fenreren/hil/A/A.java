/*
 * Carries the handshake request, code 11. A reads S3's version and close function id as two 4-byte
 * values, and execute passes them to the engine's handshake. The reply is the 7-byte header plus
 * one byte: 1 when the engine accepts and 0 when it refuses.
 */
package com.fenreren.hil.A;

import com.fenreren.hil.HILEngine;

import java.io.IOException;
import java.io.InputStream;

/**
 * Request 11: the handshake, with S3's version and its close function id for native resources.
 */
public class A extends D {

    private int version;
    private int closeFunctionId;

    public A(int uid) {
        super(uid);
    }

    @Override
    public void A(HILEngine engine, InputStream in, int length) throws IOException {
        // The version comes first on the stream and the close function id second; the reads must
        // follow S3's order.
        this.version = HILEngine.readU4(in);
        this.closeFunctionId = HILEngine.readU4(in);
    }

    @Override
    public void execute(HILEngine engine) {
        // Bytes 0 to 6 stay free for the header that sendFrame writes, so the result byte sits at
        // index 7.
        byte[] reply = new byte[7 + 1];
        HILEngine.writeU1(reply, 7, engine.handshake(this.version, this.closeFunctionId) ? 1 : 0);
        sendReply(engine, 11, reply);
    }
}
