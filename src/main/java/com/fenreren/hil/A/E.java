/*
 * Decodes and runs an invoke request, code 3. A reads the whole body, looks up the method by its
 * uid, and decodes one argument per parameter. Primitives arrive by value. Arrays arrive either as
 * an immortal array fetched from the engine or as a fresh array filled from packed elements.
 * Object parameters are passed as null. execute registers each non-immortal array argument with
 * the engine, invokes the static method, then unregisters the arrays and builds a reply of status,
 * return bits and flushed array parts; the size it computes first must match what its write loop
 * emits.
 */
package com.fenreren.hil.A;

import com.fenreren.hil.HILEngine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Request 3: invokes a mock method with S3's arguments. The reply holds the status, the returned
 * value and, for each array parameter, the part the mock flushed.
 */
public class E extends D {

    private Method method;
    /**
     * Stays empty unless A finds the method, so an unknown method gives execute no parameters, no
     * array slots and no array flags in the reply.
     */
    private Class[] types = new Class[0];
    private Object[] arguments;

    public E(int uid) {
        super(uid);
    }

    @Override
    public void A(HILEngine engine, InputStream in, int length) throws IOException {
        // The whole body is read first, so that a body whose method is unknown is skipped whole.
        byte[] body = new byte[length];
        HILEngine.read(in, body, 0, length);
        in = new ByteArrayInputStream(body);
        // An unknown uid leaves types empty and arguments null, and execute then fails with status
        // 1.
        this.method = engine.methodFromUID(HILEngine.readU4(in));
        if(this.method == null) { return; }
        this.types = this.method.getParameterTypes();
        this.arguments = new Object[this.types.length];
        for (int p = 0; p < this.types.length; p++) {
            Class type = this.types[p];
            // Arguments are never packed: int-sized types take 4 bytes, and long and double take
            // 8.
            if(type.isPrimitive()) { this.arguments[p] = value(in, type, false); }
            else if(type.isArray()) {
                // Flag 1: an immortal array, by its id; flag 0: the array's content.
                if(HILEngine.readU1(in) != 0) {
                    // The immortal id is followed by a second 4-byte value, and both go to
                    // getImmortal together with the parameter type.
                    int immortalId = HILEngine.readU4(in);
                    this.arguments[p] = engine.getImmortal(immortalId, type, HILEngine.readU4(in));
                }
                else {
                    Class elementsType = HILEngine.elementsType(type);
                    // A 4-byte element count sizes the new array, and each element then follows in
                    // packed form.
                    Object array = this.arguments[p] = Array.newInstance(elementsType, HILEngine.readU4(in));
                    for (int i = 0, n = Array.getLength(array); i < n; i++) {
                        Array.set(array, i, value(in, elementsType, true));
                    }
                }
            }
            // An object parameter has no bytes and is passed null.
        }
    }

    /**
     * Reads a primitive value: as an argument in 4 or 8 bytes, or packed as an array element.
     */
    private static Object value(InputStream in, Class type, boolean packed) throws IOException {
        // Long and double always take 8 bytes and float takes 4, whether packed or not.
        if(type == long.class) { return HILEngine.readU8(in); }
        if(type == double.class) { return Double.longBitsToDouble(HILEngine.readU8(in)); }
        if(type == float.class) { return Float.intBitsToFloat(HILEngine.readU4(in)); }
        // For the other types, the packed width follows the element type: char and short read 2
        // bytes, boolean and byte read 1, and int reads 4. Unpacked values always read 4. For
        // example, a packed byte[] element reads 1 byte, while a byte argument reads 4 and then
        // keeps only the low 8 bits.
        int v = !packed || type == int.class ? HILEngine.readU4(in) : type == char.class || type == short.class ? HILEngine.readU2(in) : HILEngine.readU1(in);
        // Any nonzero value becomes true.
        if(type == boolean.class) { return v != 0; }
        if(type == byte.class) { return (byte) v; }
        if(type == char.class) { return (char) v; }
        if(type == short.class) { return (short) v; }
        return v;
    }

    @Override
    public void execute(HILEngine engine) {
        int n = this.types.length;
        int[] slots = new int[n];
        for (int p = 0; p < n; p++) {
            // Slot -1 marks parameters with nothing to send back: non-array parameters and
            // immortal arrays. Every other array is registered with the engine before the call, so
            // the registration is in place while the mock runs.
            slots[p] = this.types[p].isArray() && !engine.isImmortal(this.arguments[p]) ? engine.addArrayArgument(this.arguments[p]) : -1;
        }
        Object result = null;
        // Status stays 1 unless invoke returns normally.
        int status = 1;
        try {
            // Throwing here sends an unknown method through the same error report as a failed
            // call.
            if(this.method == null) { throw new IllegalArgumentException("Unknown method"); }
            // The null receiver means only static methods can run; an instance method makes invoke
            // throw, and the call counts as failed.
            result = this.method.invoke(null, this.arguments);
            status = 0;
        }
        catch (InvocationTargetException e) {
            // The mock's own exception is unwrapped, so the report shows it rather than the
            // reflection wrapper.
            engine.handleProcessError(this, e.getCause());
        }
        catch (Throwable t) {
            // Any other failure, such as the unknown-method exception above or arguments that
            // don't fit, is reported the same way.
            engine.handleProcessError(this, t);
        }

        /* Compute the reply's size, with the parts of the arrays to send back. */
        Class returnType = status == 0 ? this.method.getReturnType() : void.class;
        // A failed call sends no return value, and object and void returns add 0 bytes; only
        // primitive returns take space.
        int returnSize = returnType.isPrimitive() && returnType != void.class ? HILEngine.argumentSizeInBytes(returnType) : 0;
        // The size so far covers the 7-byte header, the status byte and the return bytes; the
        // array parts are added below.
        int size = 7 + 1 + returnSize;
        com.fenreren.hil.C[] flushes = new com.fenreren.hil.C[n];
        for (int p = 0; p < n; p++) {
            // Every registered slot is removed here, whether the call succeeded or not. A null
            // part is later sent as flag 0.
            if(slots[p] >= 0) { flushes[p] = engine.removeArrayArgument(slots[p]); }
            // A flushed part costs 8 bytes besides its compacted elements; its flag byte is
            // counted on the next line.
            if(flushes[p] != null) { size += 4 + 4 + HILEngine.compactedSizeInBytes(this.types[p], flushes[p].length); }
            // Every array parameter, immortal or not, gets exactly one flag byte.
            if(this.types[p].isArray()) { size++; }
        }

        byte[] reply = new byte[size];
        int offset = 7;
        // offset++ leaves offset on the first byte after the status.
        HILEngine.writeU1(reply, offset++, status);
        if(returnSize > 0) {
            // Each boxed return is reduced to raw bits: double and float by their IEEE bit
            // patterns, boolean as 1 or 0, char as its code, and other numbers through longValue.
            long bits = result instanceof Double ? Double.doubleToLongBits((Double) result)
                    : result instanceof Float ? Float.floatToIntBits((Float) result)
                    : result instanceof Boolean ? ((Boolean) result ? 1 : 0)
                    : result instanceof Character ? (Character) result : ((Number) result).longValue();
            // An 8-byte return writes all 64 bits, and any other size writes the low 32.
            if(returnSize == 8) { HILEngine.writeU8(reply, offset, bits); }
            else { HILEngine.writeU4(reply, offset, (int) bits); }
            offset += returnSize;
        }
        for (int p = 0; p < n; p++) {
            if(flushes[p] != null) {
                // Flag 1 comes first, then the part as loadArray writes it; loadArray returns the
                // offset just past what it wrote.
                HILEngine.writeU1(reply, offset++, 1);
                offset = HILEngine.loadArray(this.arguments[p], reply, offset, flushes[p].offset, flushes[p].length);
            }
            else if(this.types[p].isArray()) { HILEngine.writeU1(reply, offset++, 0); }
        }
        sendReply(engine, 3, reply);
    }
}
