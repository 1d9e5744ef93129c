/*
 * Gives every request its frame id and two steps: A decodes the body from the stream, then execute
 * runs it and answers through sendReply. Subclasses build a reply array whose first 7 bytes stay
 * empty for the header and whose payload starts at index 7. readName decodes the length-prefixed
 * strings that several requests use.
 */
package com.fenreren.hil.A;

import com.fenreren.hil.HILEngine;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request frame from S3. Its body is read on the reading thread, then it is executed on a frame
 * thread, which sends its reply.
 */
public abstract class D {

    /**
     * The request's frame id, sent back in its reply.
     */
    public int i;

    public D(int uid) {
        this.i = uid;
    }

    /**
     * Reads the request's body.
     *
     * @param engine the engine
     * @param in     the stream to read
     * @param length the body length
     * @throws IOException if the stream fails or ends
     */
    public abstract void A(HILEngine engine, InputStream in, int length) throws IOException;

    /**
     * Executes the request and sends its reply.
     *
     * @param engine the engine
     */
    public abstract void execute(HILEngine engine);

    /**
     * Reads a name: its length in 2 bytes, then its bytes.
     *
     * @param in the stream to read
     * @return the name
     * @throws IOException if the stream fails or ends
     */
    protected static String readName(InputStream in) throws IOException {
        // The 2-byte length sizes the buffer, and read fills it whole. new String decodes the
        // bytes with the platform's default charset.
        byte[] name = new byte[HILEngine.readU2(in)];
        HILEngine.read(in, name, 0, name.length);
        return new String(name);
    }

    /**
     * Sends the reply to this request.
     *
     * @param engine the engine
     * @param code   the request code
     * @param reply  the reply, after 7 bytes kept for the header
     */
    protected void sendReply(HILEngine engine, int code, byte[] reply) {
        // Setting bit 0x80 marks the frame as a reply, so request 3 is answered with code 0x83.
        // The frame id i ties the reply to its request, and the whole array, header space
        // included, is sent.
        engine.sendFrame(code | 0x80, this.i, reply, 0, reply.length);
    }
}
