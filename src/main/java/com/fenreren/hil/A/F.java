/*
 * Carries request 1. A reads a type's internal name, such as java/lang/Math, and execute replies
 * with the engine's 4-byte uid for that type, placed after the header.
 */
package com.fenreren.hil.A;

import com.fenreren.hil.HILEngine;

import java.io.IOException;
import java.io.InputStream;

/**
 * Request 1: the uid of a type, given its internal name.
 */
public class F extends D {

    private String name;

    public F(int uid) {
        super(uid);
    }

    @Override
    public void A(HILEngine engine, InputStream in, int length) throws IOException {
        this.name = readName(in);
    }

    @Override
    public void execute(HILEngine engine) {
        byte[] reply = new byte[7 + 4];
        // The engine receives the name as a char array.
        HILEngine.writeU4(reply, 7, engine.getTypeUID(this.name.toCharArray()));
        sendReply(engine, 1, reply);
    }
}
