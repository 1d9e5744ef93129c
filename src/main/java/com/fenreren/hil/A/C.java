/*
 * Carries request 2, which turns a type uid, a method name and a descriptor into a method uid. A
 * reads the 4-byte type uid, then the name and the descriptor as length-prefixed strings. execute
 * asks the engine for the uid and writes it as 4 bytes after the header.
 */
package com.fenreren.hil.A;

import com.fenreren.hil.HILEngine;

import java.io.IOException;
import java.io.InputStream;

/**
 * Request 2: the uid of a method, given its type's uid, its name and its descriptor.
 */
public class C extends D {

    private int typeUid;
    private String name;
    private String descriptor;

    public C(int uid) {
        super(uid);
    }

    @Override
    public void A(HILEngine engine, InputStream in, int length) throws IOException {
        this.typeUid = HILEngine.readU4(in);
        // The name comes before the descriptor, as S3 sends them; swapping the two reads would
        // look up the wrong method.
        this.name = readName(in);
        this.descriptor = readName(in);
    }

    @Override
    public void execute(HILEngine engine) {
        byte[] reply = new byte[7 + 4];
        HILEngine.writeU4(reply, 7, engine.getMethodUID(this.typeUid, this.name.toCharArray(), this.descriptor.toCharArray()));
        sendReply(engine, 2, reply);
    }
}
