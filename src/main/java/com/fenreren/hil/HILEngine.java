package com.fenreren.hil;

import com.com.is2t.hil.obfs.mt.E.Q;
import com.com.is2t.hil.obfs.mt.E.X;
import com.com.is2t.hil.obfs.mt.E.c;
import com.com.is2t.hil.obfs.mt.E.e;
import com.fenreren.hil.A.A;
import com.fenreren.hil.A.D;
import com.fenreren.hil.A.G;
import com.fenreren.hil.A.H;
import com.fenreren.hil.obfs.A.A.A_2;

import ej.sni.NativeResource;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * HIL service, driver side.<br>
 *
 *
 * @layerscope Driver
 * </p>Accepts requests from S3. Connects to S3 on a TCP port and wait for requests on this socket.<br>
 * There is one request handling thread per active (running) server frame.
 *
 *
 */

public class HILEngine extends com.fenreren.hil.obfs.A.A.C implements NativeInterface, H {

    private static final int STATUS_OK = 1;
    /**
     * Resource reply status telling that no resource content is available.
     */
    private static final int STATUS_ERROR = 2;
    private static final int VERBOSE_LEVEL_ERROR = 9;
    /**
     * TCP channel opened to S3.
     */
    private Socket socket;
    /**
     * The channel opened to serve the server's requests.
     */
    private OutputStream outputStream;
    private InputStream inputStream;
    public c monitor;
    /**
     * Next type identifier.
     */
    private int nextTypeUid;
    /**
     * Types loaded from identifiers, with identifiers as keys.
     */
    private final X typesByUid;
    /**
     * The next method identifier.
     */
    private int nextMethodUid;
    /**
     * Methods loaded from their identifiers.
     */
    private final X methodsByUid;
    /**
     * Stream on which the verbose has to be written (redirected to System.out by
     * default.
     */
    private PrintStream verboseStream;
    private static final int FRAME_SLOTS = 5;
    private F[] threads;
    private final Object immortalLock;
    private final X immortalArrays;
    private final e immortalIds;
    private final Object requestLock;
    private Object pendingReply;
    private byte[] replyBytes;
    private int requestCounter;
    private Object[] arrayArguments;
    private C[] flushArguments;
    private int arrayArgumentTop;
    private final Object arrayLock;
    private StopListener[] stopListeners;
    private int stopListenerTop;
    private boolean stopped;
    /**
     * Class filter used to deny some types to be managed by the HIL.
     */
    E classFilter;
    private int closeFunctionId;
    private final Map<Integer, NativeResource> nativeResources;
    private int nextResourceId;
    /**
     * The running engine, that mocks reach through {@link #get()}.
     */
    private static HILEngine running;


    /**
     * Creates a (not yet running) HIL service.
     */
    public HILEngine() {
        this.nextTypeUid = 1;
        this.nextMethodUid = 1;
        this.threads = new F[HILEngine.FRAME_SLOTS];
        this.monitor = new c();
        this.typesByUid = new X();
        this.methodsByUid = new X();
        this.immortalLock = new Object();
        this.immortalArrays = new X();
        this.immortalIds = new e();
        this.requestLock = new Object();
        this.arrayLock = new Object();
        this.arrayArgumentTop = -1;
        this.arrayArguments = new Object[10];
        this.flushArguments = new C[10];
        this.stopListeners = new StopListener[10];
        this.stopListenerTop = -1;
        this.nativeResources = new HashMap<>();
        this.nextResourceId = 1;
        // Registered first, this listener sits in slot 0. notifyStopListeners walks the slots from
        // the top down, so native resources are closed after every later listener has run.
        addStopListener(new StopListener() {

            @Override
            public void stop(boolean immediate) {
                closeAllTheNativeResources();
            }
        });
    }


    /**
     * Starts the engine with its command line.
     *
     * @param args the command line
     */
    public static void main(String[] args) {
        new HILEngine().batchRun(args);
    }

    /**
     * Gets the running engine: the API that mocks call.
     *
     * @return the running engine
     */
    public static HILEngine get() {
        return running;
    }

    @Override
    public void batchRun(String[] args) {
        super.batchRun(args);
        // Ends the JVM with status 0 after the batch when this option flag is set.
        if(((B) this.F_2).I) { System.exit(0); }
    }

    /**
     * Wrapper for <code>Class.forName()</code> (as this might throw an exception
     * which hence should be catched). The type is not initialized and is loaded
     * with the system class loader.
     *
     * @param name type name
     * @return the associated class
     * @throws ClassNotFoundException if the class cannot be loaded
     */
    private static Class loadClass(String name) throws ClassNotFoundException {
        // Not initializing keeps static initializers from running just to resolve a type.
        return Class.forName(name, /*not initialized*/false, ClassLoader.getSystemClassLoader());
    }

    /**
     * Gets the unique identifier of a type, giving its internal name.
     * <p>
     * The corresponding <code>Class</code> is loaded; its UID will further be used
     * when loading its methods and static fields.
     *
     * @param typeName the internal name of a type
     * @return the associated UID
     */
    public int getTypeUID(char[] typeName) {
        /* Load the associated Class instance. */
        Class type;
        // Internal names use '/', so "java/lang/String" becomes "java.lang.String".
        String name = new String(typeName).replace('/', '.');

        /* Check type for filtering. */
        if(this.classFilter.A(name)) {
            verboseExcludedType(typeName);
            return 0;
        }

        // The filter is checked first, so an excluded type is never loaded and gets 0.
        try {
            type = loadClass(name);
        }
        catch (Throwable e) {
            reportTypeLoadError(typeName, e);
            return 0;
        }

        /* Create a new UID for the type. */
        int uid;
        synchronized (this.typesByUid) {

            // UIDs run from 1 to 65535. Once they are exhausted, every later type gets 0, the same
            // value returned for excluded or unloadable types.
            if (this.nextTypeUid > 65535) uid = 0;
            else uid = this.nextTypeUid++;

            this.typesByUid.A(uid, type);
        }
        return uid;
    }

    /**
     * Reports an error which occured while class loading.
     *
     * @param typeName the type to get
     * @param e        associated throwable
     */
    private void reportTypeLoadError(char[] typeName, Throwable e) {
        reportInconsistentMock(
                "the type '" + new String(typeName) + "' cannot be loaded from the HIL classpath (" + e.getClass().getName() + ":" + e.getMessage()
                        + ").");
    }

    /**
     * Reports an inconsistent mock error.
     *
     * @param message the error description
     */
    private void reportInconsistentMock(String message) {
        verboseError(1, "Inconsistent Mock implementation: " + message + "\n"
                + "Make sure to add the missing Mock in the VEE Port or enable verbose mode to check the HIL classpath.");
    }

    /**
     * Notify that a type has been excluded.
     *
     * @param type the internal name of the excluded type
     */
    private void verboseExcludedType(char[] type) {
        verboseInfo(2, "Type '" + new String(type) + "' excluded.");
    }

    /**
     * Gets the unique identifier of a method, giving the internal identifier of its
     * declaring class and usual signature specification elements.
     *
     * @param typeUID     the unique identifier of the receiver's type
     * @param methodName  the method's name
     * @param methodDescr the method's signature
     * @return the associated UID
     */
    public int getMethodUID(int typeUID, char[] methodName, char[] methodDescr) {

        int uid;

        /* Get the Class instance associated to the declaring type. */
        Class methodClass;
        synchronized (this.typesByUid) {
            methodClass = (Class) this.typesByUid.B(typeUID);
        }
        // A type UID with no loaded type yields method UID 0.
        if(methodClass == null) { return 0; }

        /* Check method for filtering. */
        if(this.classFilter.A(methodClass, new String(methodName), new String(methodDescr))) {
            verboseExcludedMethod(methodName, methodDescr);
            return 0;
        }

        /* Load the array of parameter types. */
        Q paramTypes = new Q();
        Class paramType;
        int offset = 1, length = methodDescr.length;
        // Parsing starts at 1 to skip '(' and stops at ')', so the return type is never read. Each
        // case leaves offset on the last character of its parameter, and the increment at the
        // bottom moves past it. "(IJ)V" yields int, long.
        peek : while (offset < length) {
            switch (methodDescr[offset]) {
                case ')': break peek;
                case 'B': {
                    paramType = byte.class;
                    break;
                }
                case 'C': {
                    paramType = char.class;
                    break;
                }
                case 'D': {
                    paramType = double.class;
                    break;
                }
                case 'F': {
                    paramType = float.class;
                    break;
                }
                case 'I': {
                    paramType = int.class;
                    break;
                }
                case 'J': {
                    paramType = long.class;
                    break;
                }
                case 'S': {
                    paramType = short.class;
                    break;
                }
                case 'Z': {
                    paramType = boolean.class;
                    break;
                }
                case 'L': {
                    // For object parameters the name runs from just after 'L' up to, but not
                    // including, ';'.
                    int start = ++offset;
                    while (methodDescr[++offset] != ';');
                    try {
                        paramType = loadClass(new String(methodDescr, start, offset - start).replace('/', '.'));
                    }
                    catch (Throwable e) {
                        reportMethodLoadError(methodName, methodDescr, e);
                        return 0;
                    }
                    break;
                }
                case '[': {
                    // Array parameters keep the descriptor form Class.forName takes for arrays.
                    // "[I" stays "[I", and "[[Ljava/lang/String;" becomes "[[Ljava.lang.String;"
                    // with the ';' kept.
                    int start = offset;
                    while (methodDescr[++offset] == '[');
                    if (methodDescr[offset] == 'L') while (methodDescr[++offset] != ';');
                    try {
                        paramType = loadClass(new String(methodDescr, start, offset - start + 1).replace('/', '.'));
                    }
                    catch (Throwable e) {
                        reportMethodLoadError(methodName, methodDescr, e);
                        return 0;
                    }
                    break;
                }
                // Any other character among the parameters, such as 'V', throws.
                default: {
                    verboseError(HILEngine.VERBOSE_LEVEL_ERROR, "Invalid descriptor " + new String(methodDescr));
                    throw new RuntimeException();
                }
            }
            paramTypes.A(paramType);
            ++offset;
        }
        Class[] ptypes = new Class[paramTypes.B()];
        paramTypes.B(ptypes);
        Method method;
        try {
            // getMethod finds only public methods, including inherited ones.
            method = methodClass.getMethod(new String(methodName), ptypes);
        }
        catch (Throwable e) {
            reportMethodLoadError(methodName, methodDescr, e);
            return 0;
        }

        /* Compute the next UID (increment internal counter) and map it to the associated
         * UID. */
        synchronized (this.methodsByUid) {
            // Method UIDs start at 1 and have no upper bound here.
            uid = this.nextMethodUid++;
            this.methodsByUid.A(uid, method);
        }
        return uid;
    }

    /**
     * Reports an error which occured while method loading.
     *
     * @param methodName  the method name
     * @param methodDescr the method descriptor
     * @param e           associated throwable
     */
    private void reportMethodLoadError(char[] methodName, char[] methodDescr, Throwable e) {
        reportInconsistentMock("The method '" + new String(methodName) + new String(methodDescr)
                + "' cannot be loaded from the HIL classpath (" + e.getClass().getName() + ":" + e.getMessage() + ").");
    }

    /**
     * Notify that a method has been excluded.
     *
     * @param methodName  the name
     * @param methodDescr the descriptor
     */
    private void verboseExcludedMethod(char[] methodName, char[] methodDescr) {
        verboseInfo(2, "Method '" + new String(methodName) + new String(methodDescr) + "' excluded.");
    }

    /**
     * Provides the Method instance mapped to a requested unique identifier.
     *
     * @param uid the requested identifier
     * @return the associated Method instance
     */
    public Method methodFromUID(int uid) {
        Method method;
        synchronized (this.methodsByUid) {
            method = (Method) this.methodsByUid.B(uid);
        }
        return method;
    }

    @Override
    public void initialize() {
        // No initialization.
    }

    @Override
    public com.fenreren.hil.obfs.A.A.A.C newErrorHandler() {
        return new com.fenreren.hil.obfs.A.A.A.C();
    }

    @Override
    public A_2 newOptions() {
        return new B();
    }

    @Override
    public boolean canVerbose(int level, boolean keep) {
        B options = (B) this.F_2;
        // Messages marked keep also need the option flag checked here. Every message needs a level
        // no higher than the configured one, so level 9 errors show only when that level is 9 or
        // more.
        if(keep && !options.T) return false;
        if(level > options.A) return false;
        return true;
    }

    /**
     * Writes an information message in the driver's log.
     * This method executes its actions if and only if the
     * verbose mode is enabled.
     *
     * @param level the information level
     * @param info  information string
     */
    public void verboseInfo(int level, String info) {
        verbose(level, "INFO: " + info);
    }

    /**
     * Writes an error message in the driver's log.
     * This method executes its actions if and only if the
     * verbose mode is enabled.
     *
     * @param level the information level
     * @param error error string
     */
    public void verboseError(int level, String error) {
        verbose(level, "ERROR: " + error);
    }

    @Override
    public void verbose(int level, String message, boolean keep) {
        if(canVerbose(level, keep)) this.verboseStream.println(message);
    }

    /**
     * Reads an unsigned byte in a stream.
     *
     * @param stream the stream to read
     * @return the read byte
     * @throws IOException
     */
    public static int readU1(InputStream stream) throws IOException {
        int b = stream.read();
        if(b == -1) { throw new EOFException(); }
        return b;
    }

    /**
     * Reads an unsigned short in a stream.
     *
     * @param stream the stream to read
     * @return the read short
     * @throws IOException
     */
    public static int readU2(InputStream stream) throws IOException {
        int i1 = stream.read();
        if(i1 == -1) { throw new EOFException(); }
        int i2 = stream.read();
        if(i2 < 0) { throw new EOFException(); }
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return i1 | (i2 << 8);
    }

    /**
     * Reads an unsigned int in a stream.
     *
     * @param stream the stream to read
     * @return the read int
     * @throws IOException
     */
    public static int readU4(InputStream stream) throws IOException {
        int i1 = stream.read();
        if(i1 == -1) { throw new EOFException(); }
        int i2 = stream.read();
        if(i2 < 0) { throw new EOFException(); }
        int i3 = stream.read();
        if(i3 < 0) { throw new EOFException(); }
        int i4 = stream.read();
        if(i4 < 0) { throw new EOFException(); }
        // Despite the name, the result is a signed int, and a last byte of 0x80 or more gives a
        // negative value.
        return i1 | (i2 << 8) | (i3 << 16) | (i4 << 24);
    }

    /**
     * Reads an unsigned long in a stream.
     *
     * @param stream the stream to read
     * @return the read long
     * @throws IOException
     */
    public static long readU8(InputStream stream) throws IOException {
        int i1 = stream.read();
        if(i1 == -1) { throw new EOFException(); }
        int i2 = stream.read();
        if(i2 < 0) { throw new EOFException(); }
        int i3 = stream.read();
        if(i3 < 0) { throw new EOFException(); }
        int i4 = stream.read();
        if(i4 < 0) { throw new EOFException(); }
        int i5 = stream.read();
        if(i5 < 0) { throw new EOFException(); }
        int i6 = stream.read();
        if(i6 < 0) { throw new EOFException(); }
        int i7 = stream.read();
        if(i7 < 0) { throw new EOFException(); }
        int i8 = stream.read();
        if(i8 < 0) { throw new EOFException(); }
        // A last byte of 0x80 or more likewise gives a negative long.
        return (long) i1 | ((long) i2 << 8) | ((long) i3 << 16) | ((long) i4 << 24) | ((long) i5 << 32) | ((long) i6 << 40) | ((long) i7 << 48) | ((long) i8 << 56);
    }

    /**
     * Fills an array with contents got from a stream.
     *
     * @param stream the stream to read
     * @param buffer the buffer to fill
     * @param offset the filling offset in the buffer
     * @param length the read length
     * @throws IOException if something wrong happens while getting
     *                     the stream content
     */
    public static void read(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int current = 0;
        while (current < length) {
            int read = stream.read(buffer, offset + current, length - current);
            if(read == -1) { throw new EOFException(); }
            current += read;
        }
    }

    /**
     * Reads a frame body of the given length, growing the buffer as data arrives.
     *
     * @param stream the stream to read
     * @param length the body length
     * @return the read body
     * @throws IOException if the stream ends before the body is complete
     */
    private static byte[] readFrameBody(InputStream stream, int length) throws IOException {
        // The buffer starts at no more than 8192 bytes and doubles only as data actually arrives,
        // capped at length. A 20000-byte body grows 8192, 16384, 20000, so a declared length is
        // never allocated in full up front.
        byte[] buffer = new byte[Math.min(length, 8192)];
        int current = 0;
        while (current < length) {
            // Growth happens only when the buffer is full, so the returned array is exactly length
            // bytes long.
            if(current == buffer.length) { buffer = Arrays.copyOf(buffer, (int) Math.min(length, 2L * buffer.length)); }
            int read = stream.read(buffer, current, buffer.length - current);
            if(read == -1) { throw new EOFException(); }
            current += read;
        }
        return buffer;
    }

    /**
     * Writes an unsigned byte in a stream.
     *
     * @param stream the stream to fill
     * @param value  the byte to write
     * @throws IOException
     */
    public static void writeU1(OutputStream stream, int value) throws IOException {
        stream.write(value);
    }

    /**
     * Writes an unsigned short in a stream.
     *
     * @param stream the stream to fill
     * @param value  the short to write
     * @throws IOException
     */
    public static void writeU2(OutputStream stream, int value) throws IOException {
        // Low byte first, matching readU2.
        stream.write(value & 255);
        stream.write((value >>> 8) & 255);
    }

    /**
     * Writes an unsigned byte in an array.
     *
     * @param buffer the buffer to fill
     * @param offset the begin offset
     * @param value  the byte to write
     */
    public static void writeU1(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
    }

    /**
     * Writes an unsigned short in an array.
     *
     * @param buffer the buffer to fill
     * @param offset the begin offset
     * @param value  the value to write
     */
    public static void writeU2(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset] = (byte) (value >>> 8);
    }

    /**
     * Writes an unsigned int in an array.
     *
     * @param buffer the buffer to fill
     * @param offset the begin offset
     * @param value  the value to write
     */
    public static void writeU4(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset] = (byte) (value >>> 24);
    }

    /**
     * Writes an unsigned long in an array.
     *
     * @param buffer the buffer to fill
     * @param offset the begin offset
     * @param value  the value to write
     */
    public static void writeU8(byte[] buffer, int offset, long value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        buffer[offset++] = (byte) (value >>> 32);
        buffer[offset++] = (byte) (value >>> 40);
        buffer[offset++] = (byte) (value >>> 48);
        buffer[offset] = (byte) (value >>> 56);
    }

    @Override
    public void run() {
        HILEngine.running = this;

        /* Initialize the verbose. */
        if(this.verboseStream == null) { this.verboseStream = System.out; }

        B options = (B) this.F_2;

        if(options.K != null) {

            /* Load the properties to override the default properties. */
            final Properties systemProperties = System.getProperties();
            try (FileInputStream propertiesStream = new FileInputStream(options.K)) {
                // Keys from the file are added to the system properties and replace any of the
                // same name. A missing file is silently ignored.
                systemProperties.load(propertiesStream);
            }
            catch (final FileNotFoundException e) {
                // do nothing
            }
            catch (final IOException e) {
                verboseError(e);
            }
        }

        /* Create the class filter. */
        this.classFilter = new E(options.C);

        /* Connection to S3 through TCP/IP. */
        String address = options.L;
        int port = options.N;
        InetSocketAddress isa = new InetSocketAddress(address, port);

        /* Try to connect until the configured number of seconds has elapsed or the stop
         * file exists. */
        verboseInfo(2, "Try to connect S3 at " + address + ":" + port + "...");
        long start = System.currentTimeMillis();
        // The delay is in milliseconds: a configured 10 allows about 10000 ms of retries before
        // giving up.
        long delay = options.Z * 1000;
        int count = 0;
        File stopFile = options.R;
        while (true) {
            verboseInfo(2, "Try " + ++count);
            this.socket = new Socket();
            try {
                // Each attempt uses a fresh Socket.
                this.socket.connect(isa);
            }
            catch (IOException e) {
                try {
                    // Failed attempts are spaced 200 ms apart. The stop file is checked after each
                    // pause, so creating it ends the loop at the next failed attempt.
                    Thread.sleep(200);
                }
                catch (InterruptedException ie) {
                }
                if(stopFile != null && stopFile.exists()) {

                    /* If the stop file exists, we stop the execution. */
                    verboseInfo(2, "Connection stopped (File '" + stopFile.getAbsolutePath() + "' exists)");
                    return;
                }
                long retryDelta = System.currentTimeMillis() - start;
                if(retryDelta > delay) {
                    verboseError(1, "Connection failed (" + e.getMessage() + ")");
                    return;
                }
                continue;
            }
            break;
        }

        /* We are connected to S3. Each received request is handed to a frame thread; a new
         * thread is started when no existing one accepts the request. */
        verboseInfo(2, "Successfully connected.");

        onConnected();

        try {
            this.outputStream = this.socket.getOutputStream();
            InputStream is = this.inputStream = this.socket.getInputStream();
            for (;;) {
                int type = readU1(is);
                int id = readU2(is);
                int length = readU4(is);
                // readU4 returns a signed int, so a length of 2^31 or more arrives negative. It is
                // rejected here before any buffer is sized from it.
                if(length < 0) { throw new IOException("Invalid frame length " + length); }
                // A type byte with the high bit set marks a reply. Its body goes to the one thread
                // blocked in sendRequest and is not treated as a new request.
                if((type & 128) != 0) {
                    byte[] reply = readFrameBody(is, length);
                    // The reply is stored under the pending object's lock, so the sender sees it
                    // whether it is already waiting or checks afterwards.
                    synchronized (this.pendingReply) {
                        this.replyBytes = reply;
                        this.pendingReply.notify();
                    }
                    continue;
                }
                D request = getRequestFrame(type, id);
                request.A(this, is, length);
                F frame;
                int i = -1, len = this.threads.length;
                // Each existing frame is offered the request in slot order. The first empty slot
                // gets a newly started thread.
                while (++i < len) {
                    if((frame = this.threads[i]) == null) {

                        /* Create a new thread. */
                        frame = this.threads[i] = startFrameThread(request);
                        frame.A(request);
                        break;
                    }
                    else if(frame.A(request)) { break; }
                }

                /* If we reach this point, all the frame receivers are used. Grow the array and
                 * add a receiver for the received message. */
                if(i >= len) {
                    // When every slot is busy, the array doubles (5 to 10 at first) and the new
                    // thread goes in the first added slot.
                    F[] arr = new F[len * 2];
                    System.arraycopy(this.threads, 0, arr, 0, len);
                    this.threads = arr;

                    /* Create a new thread. */
                    arr[len] = startFrameThread(request);
                    arr[len].A(request);
                }
            }
        }
        catch (IOException e) {
            closeConnection();
            // End of stream and read errors both end the loop here. The connection is closed
            // before the frames are visited.
            for (int i = this.threads.length; --i >= 0;) {
                F frame;
                if((frame = this.threads[i]) != null) frame.A();
            }
        }
    }

    private void onConnected() {
        runStartListeners();
    }

    /**
     * Creates, starts and returns a thread for serving a request.
     *
     * @param request the first request to serve
     * @return the created thread
     */
    private F startFrameThread(D request) {
        F frame = new F(this);
        frame.start();
        return frame;
    }

    /**
     * Creates the TCP frame received.
     *
     * @param code the request code
     * @param uid  the request unique identifier
     * @return the associated request
     */
    public D getRequestFrame(int code, int uid) {
        switch (code) {
            case 1: {
                return new com.fenreren.hil.A.F(uid);
            }
            case 2: {
                return new com.fenreren.hil.A.C(uid);
            }
            case 3: {
                return new com.fenreren.hil.A.E(uid);
            }
            case 9: {
                return new G(uid);
            }
            case 12: {
                return new com.fenreren.hil.A.B(uid);
            }
            case 11: {
                return new A(uid);
            }
            default: {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Sends a frame on the channel.
     *
     * @param code   the request code
     * @param uid    the associated request unique identifier
     * @param buffer the buffer to send
     * @param offset the offset in the buffer
     * @param length the number of bytes to send
     */
    public void sendFrame(int code, int uid, byte[] buffer, int offset, int length) {
        OutputStream os = this.outputStream;
        synchronized (os) {
            try {
                int pos = offset;
                // Every outgoing buffer reserves its first 7 bytes for this header: code (1 byte),
                // id (2 bytes), body length (4 bytes), all little-endian. That is why requests are
                // allocated as 7 plus their body size.
                writeU1(buffer, pos, code);
                writeU2(buffer, ++pos, uid);
                // The header counts only the body: a 19-byte buffer announces a length of 12.
                writeU4(buffer, pos += 2, length - 7);
                os.write(buffer, offset, length);
                os.flush();
            }
            catch (IOException e) {
                // Write failures close the connection and are not reported to the caller.
                closeConnection();
            }
        }
    }

    /**
     * Sends a request on the channel and waits for the reply. Request sending
     * and reply receiving must be done atomically.
     *
     * @param code     request code
     * @param uid      request identifier
     * @param buffer   the buffer containing the data to send
     * @param offset   offset where the data to send begin
     * @param length   size of the data to send
     * @return the body of the associated reply
     */
    public byte[] sendRequest(int code, int uid, byte[] buffer, int offset, int length) {

        // Only one request may await a reply at a time, across all threads. pendingReply stays
        // non-null from here until the reply is consumed, and later callers wait on requestLock.
        // Replies are matched to this single slot, not to the frame id.
        synchronized (this.requestLock) {

            /* Wait until any previous request is completed. */
            while (this.pendingReply != null) {
                try {
                    this.requestLock.wait();
                }
                catch (InterruptedException e) {

                }
            }
            this.pendingReply = new Object();
        }

        /* Send the frame request on the channel. */
        sendFrame(code, uid, buffer, offset, length);

        /* Wait for reply. */
        synchronized (this.pendingReply) {
            // The reader loop may store the reply before this thread gets here, so the wait
            // happens only when no reply is present yet.
            if(this.replyBytes == null) {
                try {
                    this.pendingReply.wait();
                }
                catch (InterruptedException e) {
                }
            }
            // Waking without a reply, by interrupt or spurious wakeup, is treated as a broken
            // connection.
            if(this.replyBytes == null) throw new BrokenConnection();
        }
        byte[] reply = this.replyBytes;

        // Clearing both fields and notifying releases the slot to the next waiting sender.
        synchronized (this.requestLock) {
            this.pendingReply = null;
            this.replyBytes = null;
            this.requestLock.notify();
        }
        return reply;
    }

    /**
     * Sends a request on the channel; no reply is expeted.
     *
     * @param code     request code
     * @param buffer   the buffer containing the data to send
     * @param length   size of the data to send
     */
    public void sendNoReplyRequest(int code, byte[] buffer, int length) {

        // This takes the same slot as sendRequest, so this frame is never sent while another
        // request still awaits its reply.
        synchronized (this.requestLock) {

            /* Wait until any previous request is completed. */
            while (this.pendingReply != null) {
                try {
                    this.requestLock.wait();
                }
                catch (InterruptedException e) {

                }
            }
            this.pendingReply = new Object();
        }

        /* Send the frame request on the channel, with frame id set to 0 (no reply is
         * expected). */
        sendFrame(code, 0, buffer, 0, length);

        synchronized (this.requestLock) {
            this.pendingReply = null;
            this.replyBytes = null;
            this.requestLock.notify();
        }
    }

    /**
     * S3 has closed the channel or the channel has been broken. Terminate the
     * activity.
     */
    private void closeConnection() {
        try {
            this.outputStream.close();
        }
        catch (Throwable t) {
        }
        try {
            this.inputStream.close();
        }
        catch (Throwable t) {

        }
        try {
            this.socket.close();
        }
        catch (Throwable t) {
        }
        notifyStopListeners(false);
    }

    /**
     * Writes an error stack trace in the verbose stream.
     *
     * @param exception the exception to write
     */
    public void verboseError(Throwable exception) {
        verboseError("Request execution error:", exception);
    }

    /**
     * Writes a simple error and a stack trace in the verbose stream.
     *
     * @param message   the error to report
     * @param exception the associated exception
     */
    public void verboseError(String message, Throwable exception) {
        if(canVerbose(HILEngine.VERBOSE_LEVEL_ERROR, false)) {
            verboseError(HILEngine.VERBOSE_LEVEL_ERROR, message);
            // The stack trace goes to System.out even when the verbose stream has been redirected.
            exception.printStackTrace(System.out);
        }
    }

    /**
     * Called when a process can not be completed.
     *
     * @param request   the executing request
     * @param exception the exception thrown
     */
    public void handleProcessError(D request, Throwable exception) {
        verboseError(exception);
    }

    /**
     * Sets the <code>PrintStream</code> stream for the verbose.
     *
     * @param stream the stream which should receive HIL logs
     */
    public void setVerboseStream(PrintStream stream) {
        this.verboseStream = stream;
    }

    @Override
    public void refreshImmortalContent(Object array, int offset, int length) {

        /* Check bounds. */
        checkBounds(array, offset, length);

        /* Build the request frame. */
        int pos = 0, immortalId = immortalId(array);
        // The request is the 7-byte header followed by immortal id, offset and length, each 4
        // bytes.
        byte[] req = new byte[7 + 4 + 4 + 4];
        writeU4(req, pos += 7, immortalId);
        writeU4(req, pos += 4, offset);
        writeU4(req, pos += 4, length);

        /* Send request and wait for reply. */
        byte[] reply = sendRequest(4, nextRequestId(), req, 0, req.length);
        pos = 0;
        // Reply byte 0 is the status, and element data starts right after it.
        if(readU1At(reply, pos++) != 0) { throw new BrokenConnection(); }

        /* Refresh the local array from the received reply. */
        Class arrayType = array.getClass();
        int i = offset, end = offset + length;

        /* Start by arrays of primitive elements. */
        if(arrayType == byte[].class) {
            // byte arrays are copied raw. Other types are decoded little-endian at their element
            // size, so the reply must hold length elements after the status byte.
            System.arraycopy(reply, pos, array, offset, length);
        }
        else if(arrayType == int[].class) {
            int[] arr = (int[]) array;
            while (i < end) {
                int v = readU4At(reply, pos);
                pos += 4;
                arr[i++] = v;
            }
        }
        else if(arrayType == boolean[].class) {
            boolean[] arr = (boolean[]) array;
            while (i < end) {
                arr[i++] = readU1At(reply, pos++) != 0;
            }
        }
        else if(arrayType == char[].class) {
            char[] arr = (char[]) array;
            while (i < end) {
                arr[i++] = (char) readU2At(reply, pos);
                pos += 2;
            }
        }
        else if(arrayType == short[].class) {
            short[] arr = (short[]) array;
            while (i < end) {
                arr[i++] = (short) readU2At(reply, pos);
                pos += 2;
            }
        }
        else if(arrayType == long[].class) {
            long[] arr = (long[]) array;
            while (i < end) {
                arr[i++] = readU8At(reply, pos);
                pos += 8;
            }
        }
        else if(arrayType == float[].class) {
            float[] arr = (float[]) array;
            while (i < end) {
                arr[i++] = Float.intBitsToFloat(readU4At(reply, pos));
                pos += 4;
            }
        }
        else if(arrayType == double[].class) {
            double[] arr = (double[]) array;
            while (i < end) {
                arr[i++] = Double.longBitsToDouble(readU8At(reply, pos));
                pos += 8;
            }
        }
        else { throw new RuntimeException(); }
    }

    /**
     * Tells if an object is [stored and known] as an immortal array or not.
     *
     * @param array the instance to check
     * @return <code>true</code> if the instance is an immortal array
     */
    @Override
    public boolean isImmortal(Object array) {
        synchronized (this.immortalLock) {
            return this.immortalIds.A(array) != null;
        }
    }

    /**
     * Gets the identifier associated to a given immortal instance.
     *
     * @param array the considered instance
     * @return the identifier associated to the immortal array
     * @throws IllegalArgumentException if the object is not a known immortal
     *                                  array; no way to return the associated identifier.
     */
    private int immortalId(Object array) {
        Integer immortalId;
        synchronized (this.immortalLock) {
            immortalId = (Integer) this.immortalIds.A(array);
        }
        if(immortalId == null) {

            /* Not an immortal array. */
            throw new IllegalArgumentException();
        }
        return immortalId.intValue();
    }

    /**
     * Gets the immortal array identified by a given unique identifier. If the array
     * does not exist, it is created.
     *
     * @param immortalId identifier of the searched immortal array
     * @param arrayType  class of the array
     * @param length     array length
     * @return an instance of the searched immortal array
     */
    public Object getImmortal(int immortalId, Class arrayType, int length) {
        Object array;
        synchronized (this.immortalLock) {
            // An immortal array is created once per id. Later calls return that same array
            // whatever arrayType and length are passed.
            if((array = this.immortalArrays.B(immortalId)) == null) {
                array = Array.newInstance(elementsType(arrayType), length);
                this.immortalArrays.A(immortalId, array);
                this.immortalIds.A(array, new Integer(immortalId));
            }
        }
        return array;
    }

    /**
     * Gets the next identifier to associate with a request.
     *
     * @return the request identifier
     */
    private int nextRequestId() {
        int id = this.requestCounter++;
        // Ids cycle through 0 to 65534, so they fit the 2-byte id field of the frame header.
        if(this.requestCounter == 0xffff) this.requestCounter = 0;
        return id;
    }

    /**
     * Checks offset and length values given for array processing.
     *
     * @param array  the processed array
     * @param offset the processing start offset
     * @param length the number of elements to process
     */
    private static void checkBounds(Object array, int offset, int length) {
        // The sum check catches int overflow. Offset 1 with length Integer.MAX_VALUE wraps to a
        // negative total, which would otherwise pass the upper-bound test.
        if(offset < 0 || length < 0 || offset + length > Array.getLength(array) || (offset + length) < 0) throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Loads an array in a given buffer.
     *
     * @param array  the array to load
     * @param buffer the buffer filled
     * @param offset the offset from which data is written in the buffer
     * @param from   the index of the first element to load
     * @param length the number of elements to load
     * @return the updated offset
     */
    public static int loadArray(Object array, byte[] buffer, int offset, int from, int length) {

        /* Write the start index and the number of elements first. */
        writeU4(buffer, offset, from);
        // The layout is start index (4 bytes), element count (4 bytes), then the elements. For an
        // int[] of 3 elements written at offset 11, the returned offset is 11 + 8 + 12 = 31.
        writeU4(buffer, offset += 4, length);
        offset += 4;
        Class arrayType = array.getClass();
        int i = from, end = from + length;

        /* Start by loading the arrays of primitive elements. */
        if(arrayType == byte[].class) {
            System.arraycopy(array, from, buffer, offset, length);
            offset += length;
        }
        else if(arrayType == int[].class) {
            int[] arr = (int[]) array;
            while (i < end) {
                writeU4(buffer, offset, arr[i++]);
                offset += 4;
            }
        }
        else if(arrayType == boolean[].class) {
            boolean[] arr = (boolean[]) array;
            while (i < end) {
                writeU1(buffer, offset++, arr[i++] ? 1 : 0);
            }
        }
        else if(arrayType == char[].class) {
            char[] arr = (char[]) array;
            while (i < end) {
                writeU2(buffer, offset, arr[i++]);
                offset += 2;
            }
        }
        else if(arrayType == short[].class) {
            short[] arr = (short[]) array;
            while (i < end) {
                writeU2(buffer, offset, arr[i++]);
                offset += 2;
            }
        }
        else if(arrayType == long[].class) {
            long[] arr = (long[]) array;
            while (i < end) {
                writeU8(buffer, offset, arr[i++]);
                offset += 8;
            }
        }
        else if(arrayType == float[].class) {
            float[] arr = (float[]) array;
            while (i < end) {
                writeU4(buffer, offset, Float.floatToIntBits(arr[i++]));
                offset += 4;
            }
        }
        else if(arrayType == double[].class) {
            double[] arr = (double[]) array;
            while (i < end) {
                writeU8(buffer, offset, Double.doubleToLongBits(arr[i++]));
                offset += 8;
            }
        }
        else { throw new RuntimeException(); }
        return offset;
    }

    @Override
    public void flushImmortalContent(Object nativeArray, int offset, int length) {

        /* Check bounds. */
        checkBounds(nativeArray, offset, length);

        /* Build the request frame. */
        int immortalId = immortalId(nativeArray);
        // The request is header 7, immortal id 4, start index 4, count 4, then element data.
        // loadArray fills everything after the id.
        byte[] request = new byte[7 + 4 + 4 + 4 + compactedSizeInBytes(nativeArray.getClass(), length)];
        writeU4(request, 7, immortalId);
        loadArray(nativeArray, request, 7 + 4, offset, length);

        /* Send request and get reply. */
        byte[] reply = sendRequest(5, nextRequestId(), request, 0, request.length);
        if(readU1At(reply, 0) != 0) { throw new BrokenConnection(); }
    }

    /**
     * Gets the components class for a given array class. This method discards
     * <b>multiarrays</b> as <b>multiarrays are not supported</b> in the HIL.
     *
     * @param arrayType array class
     * @return the class of the array elements
     */
    public static Class elementsType(Class arrayType) {
        // Only one-dimensional primitive arrays are accepted; anything else throws.
        if(arrayType == byte[].class) return byte.class;
        if(arrayType == int[].class) return int.class;
        if(arrayType == boolean[].class) return boolean.class;
        if(arrayType == char[].class) return char.class;
        if(arrayType == short[].class) return short.class;
        if(arrayType == long[].class) return long.class;
        if(arrayType == float[].class) return float.class;
        if(arrayType == double[].class) return double.class;
        throw new RuntimeException();
    }

    /**
     * Gets the compacted size of an array.
     *
     * @param arrayType the array type
     * @param length    the number of elements to consider
     * @return the total size of the first elements
     */
    public static int compactedSizeInBytes(Class arrayType, int length) {

        /* Compute flush length. Start by arrays of byte sized primitives. */
        if(arrayType == byte[].class || arrayType == boolean[].class) return length;
        // For example, 5 chars take 10 bytes and 5 doubles take 40.
        if(arrayType == int[].class || arrayType == float[].class) return 4 * length;
        if(arrayType == char[].class || arrayType == short[].class) return 2 * length;
        if(arrayType == long[].class || arrayType == double[].class) return 8 * length;
        throw new RuntimeException();
    }

    /**
     * Gets the size of an argument for the method descriptor; the argument is
     * supposed to be a <b>primitive</b> value.
     *
     * @param argType primitive argument class
     * @return the value size, 4 or 8 bytes
     */
    public static int argumentSizeInBytes(Class argType) {
        // Every primitive other than long and double takes 4 bytes, even byte and boolean.
        if(argType == long.class || argType == double.class) { return 8; }
        return 4;
    }

    private static int readU1At(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff);
    }

    private static int readU2At(byte[] buffer, int offset) {
        return ((buffer[offset++] & 0xff)) | ((buffer[offset] & 0xff) << 8);
    }

    private static int readU4At(byte[] buffer, int offset) {
        return ((buffer[offset++] & 0xff)) | ((buffer[offset++] & 0xff) << 8) | ((buffer[offset++] & 0xff) << 16) | ((buffer[offset] & 0xff) << 24);
    }

    private static long readU8At(byte[] buffer, int offset) {
        return (((long) buffer[offset++] & 0xff)) | (((long) buffer[offset++] & 0xff) << 8) | (((long) buffer[offset++] & 0xff) << 16) | (((long) buffer[offset++] & 0xff) << 24)
                | (((long) buffer[offset++] & 0xff) << 32) | (((long) buffer[offset++] & 0xff) << 40) | (((long) buffer[offset++] & 0xff) << 48) | (((long) buffer[offset] & 0xff) << 56);
    }

    @Override
    public byte[] getResourceContent(String path) {

        /* Build the request. */
        if(path.charAt(0) != '/') { throw new IllegalArgumentException(path); }
        // The leading '/' is required and stripped. An empty path throws
        // StringIndexOutOfBoundsException from charAt. The name bytes use the platform default
        // charset.
        byte[] array = path.substring(1).getBytes();
        int offset = 0;
        byte[] request = new byte[7 + 4 + 2 + array.length];
        writeU4(request, offset += 7, getExecutingRequest().i);
        writeU2(request, offset += 4, array.length);
        System.arraycopy(array, 0, request, offset += 2, array.length);
        byte[] reply = sendRequest(6, nextRequestId(), request, 0, request.length);

        /* Read the response content. */
        offset = 0;
        if(readU1At(reply, offset++) != 0) { throw new BrokenConnection(); }
        // The first reply byte is the transport status, where 0 means success. The second is the
        // resource status, where STATUS_ERROR means no content and yields null.
        if(readU1At(reply, offset++) == STATUS_ERROR) { return null; }
        int length = readU4At(reply, offset);
        offset += 4;
        // The announced length must fit in the bytes received after the two status bytes and the
        // length field.
        if(length < 0 || length > reply.length - offset) { throw new BrokenConnection(); }
        array = new byte[length];
        System.arraycopy(reply, offset, array, 0, length);
        return array;
    }

    /**
     * Adds or registers an array argument.
     *
     * @param nativeArray the array to register
     * @return id of the registration slot
     */
    public int addArrayArgument(Object nativeArray) {
        synchronized (this.arrayLock) {
            int i;
            Object[] arr = this.arrayArguments;
            peek : {
                // The highest free slot at or below the top is reused before anything is appended,
                // which keeps slot indices compact.
                i = this.arrayArgumentTop + 1;
                for (;;) {
                    if(--i < 0) break peek;
                    if(arr[i] == null) break;
                }
                arr[i] = nativeArray;
                return i;
            }

            /* Register the new array argument. */
            try {

                /* Append after the top slot; grow the arrays when full. */
                arr[++this.arrayArgumentTop] = nativeArray;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // The store above fails only when the array is full. Both parallel arrays are
                // doubled together, so a slot index stays valid in each. From 10 slots, the 11th
                // argument grows them to 20 and lands at index 10.
                Object[] args = new Object[2 * this.arrayArgumentTop];
                System.arraycopy(this.arrayArguments, 0, args, 0, this.arrayArgumentTop);
                this.arrayArguments = args;

                C[] flush = new C[2 * this.arrayArgumentTop];
                System.arraycopy(this.flushArguments, 0, flush, 0, this.arrayArgumentTop);
                this.flushArguments = flush;

                args[this.arrayArgumentTop] = nativeArray;
            }
            return this.arrayArgumentTop;
        }
    }

    /**
     * Discards array descriptions registered as a given argument.
     *
     * @param index the registration slot id
     * @return the information describing the part of
     * the array to flush, after the reply has been received
     */
    public C removeArrayArgument(int index) {
        synchronized (this.arrayLock) {
            C desc;
            this.arrayArguments[index] = null;
            desc = this.flushArguments[index];
            this.flushArguments[index] = null;
            // Removing the top slot lowers the top past any trailing empty slots, down to -1 when
            // none remain.
            if(index == this.arrayArgumentTop) {
                do {
                    if(--this.arrayArgumentTop < 0) break;
                }
                while (this.arrayArguments[this.arrayArgumentTop] == null);
            }
            return desc;
        }
    }

    /**
     * Marks a portion of an array to flush.
     *
     * @param nativeArray the native array
     * @param offset      the offset at which the modified part begins
     * @param length      the number of elements to flush
     * @return <code>false</code> if and only iif the native array is not registered
     * as an array argument
     */
    public boolean markFlushArgument(Object nativeArray, int offset, int length) {

        /* Check bounds. */
        checkBounds(nativeArray, offset, length);

        /* Check if the array data should be flushed at request's end. */
        synchronized (this.arrayLock) {
            int i;
            Object[] arr = this.arrayArguments;
            i = this.arrayArgumentTop + 1;
            for (;;) {
                if(--i < 0) return false;
                // Arrays are matched by identity, not by content.
                if(arr[i] == nativeArray) break;
            }
            // The first mark for a slot creates its description. Later marks for the same slot
            // go to the existing one.
            C desc = this.flushArguments[i];
            if(desc == null) {
                this.flushArguments[i] = new C(offset, length);
                return true;
            }
            desc.A(offset, length);
            return true;
        }
    }

    /**
     * Gets the request that is being executed.
     *
     * @return the executed request
     */
    public D getExecutingRequest() {
        // Only a frame thread has an executing request. Any other thread gets
        // IllegalThreadStateException.
        Thread currentThread = Thread.currentThread();
        F[] frames = this.threads;
        int index = frames.length;
        while (--index >= 0) {
            if(frames[index] == currentThread) {
                return frames[index].C;
            }
        }
        throw new IllegalThreadStateException();
    }

    /**
     * Notifies the server that a thread has just suspended itself.
     */
    public void notifySuspendStart() {
        // The body is field i of the executing request, in 4 bytes. A non-zero reply status raises
        // BrokenConnection.
        byte[] req = new byte[7 + 4];
        writeU4(req, 7, getExecutingRequest().i);
        byte[] reply = sendRequest(7, nextRequestId(), req, 0, req.length);
        if(readU1At(reply, 0) != 0) { throw new BrokenConnection(); }
    }

    /**
     * Notifies the server that a thread has just resumed execution.
     */
    public void notifySuspendEnd() {
        byte[] req = new byte[7 + 4];
        writeU4(req, 7, getExecutingRequest().i);
        byte[] reply = sendRequest(8, nextRequestId(), req, 0, req.length);
        if(readU1At(reply, 0) != 0) { throw new BrokenConnection(); }
    }

    @Override
    public void addStopListener(final StopListener listener) {
        try {
            // A full array doubles when the next slot is past its end: the 11th listener grows 10
            // slots to 20.
            this.stopListeners[++this.stopListenerTop] = listener;
        }
        catch (final ArrayIndexOutOfBoundsException e) {
            final StopListener[] listeners = new StopListener[this.stopListenerTop * 2];
            System.arraycopy(this.stopListeners, 0, listeners, 0, this.stopListenerTop);
            this.stopListeners = listeners;
            this.stopListeners[this.stopListenerTop] = listener;
        }
    }

    /**
     * Run start listeners registered as service in META-INF/services.
     */
    private void runStartListeners() {
        try {

            /* Load all the start listeners. */
            final ServiceLoader<StartListener> loader = ServiceLoader.load(StartListener.class);
            for (final StartListener l : loader) {
                try {
                    l.start();
                }
                catch (final Throwable t) {
                    verboseError("StartListener error.", t);
                }
            }
        }
        catch (final Throwable t) {
            verboseError("StartListener initialization error.", t);
        }
    }

    /**
     * Notifies the stop requested in a TCP channel. Listeners are notified only
     * once.
     *
     * @param immediate <code>true</code> indicates the S3 process has to be
     *                  stopped immediately. <code>false</code> indicates the S3 execution, in a
     *                  complete simulation context, should stop at the end of the current clock tick.
     */
    public synchronized void notifyStopListeners(final boolean immediate) {
        // The stopped flag and the method lock make stop notification happen at most once. This
        // holds even when closeConnection is reached from both the reader loop and a failed write.
        if(!this.stopped) {
            this.stopped = true;
            int i = this.stopListenerTop + 1;
            while (--i >= 0) {
                try {
                    // A throwing listener is logged and does not keep the remaining ones from
                    // running.
                    this.stopListeners[i].stop(immediate);
                }
                catch (final Throwable t) {
                    verboseError("StopListener error.", t);
                }
            }
        }
    }

    @Override
    public void stop() {
        final byte[] request = new byte[7];
        // This is a header-only request. The reply is waited for but not inspected.
        sendRequest(10, nextRequestId(), request, 0, request.length);
    }

    @Override
    public void refreshContent(final Object object) {
        // Non-immortal arrays are left unchanged.
        if(isImmortal(object)) refreshImmortalContent(object);
    }

    @Override
    public void refreshContent(final Object object, final int offset, final int length) {
        if(isImmortal(object)) refreshImmortalContent(object, offset, length);
    }

    @Override
    public void refreshImmortalContent(final Object object) {
        refreshImmortalContent(object, 0, Array.getLength(object));

    }

    @Override
    public void flushContent(final Object object) {
        flushContent(object, 0, Array.getLength(object));
    }

    @Override
    public void flushContent(final Object object, final int offset, final int length) {
        // A non-immortal array must be a registered argument array, whose range is then marked for
        // flushing. Otherwise IllegalArgumentException is thrown.
        if(isImmortal(object)) flushImmortalContent(object, offset, length);
        else if(!markFlushArgument(object, offset, length)) throw new IllegalArgumentException();
    }

    @Override
    public void flushImmortalContent(final Object object) {
        flushImmortalContent(object, 0, Array.getLength(object));

    }

    public void toCString(final String javaString, final byte[] nativeCString) {

        if(javaString == null || nativeCString == null) throw new IllegalArgumentException();

        /* The conversion of the Java string to a C string is done in the provided buffer. */
        if(nativeCString.length < javaString.length() + 1) throw new ArrayIndexOutOfBoundsException();
        // The terminating 0 is written at index data.length and flushed with the content bytes.
        // "abc" fills and flushes 'a', 'b', 'c', 0.
        byte[] data = javaString.getBytes();
        int i = data.length;
        nativeCString[i] = 0;
        while (--i >= 0)
            nativeCString[i] = data[i];

        /* Flush the array to S3. */
        flushContent(nativeCString, 0, data.length + 1);
    }

    public String toJavaString(final byte[] nativeCString) {

        /* Get the updated content of the buffer from the server. */
        if(nativeCString == null || nativeCString.length == 0) throw new IllegalArgumentException();
        refreshContent(nativeCString);

        /* Create a Java string from the C data. */
        int length = 0;
        try {
            // Reading stops at the first 0, and an array with no 0 byte throws
            // IllegalArgumentException. The text is decoded with the platform default charset.
            while (nativeCString[length] != 0)
                ++length;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException();
        }
        return new String(nativeCString, 0, length);
    }

    public boolean handshake(int version, int closeFunctionId) {
        // The close function id is stored even when the version check fails.
        this.closeFunctionId = closeFunctionId;
        return isHandshakeOk(version);
    }

    private boolean isHandshakeOk(int version) {
        // Only this exact version value is accepted; any other value fails the handshake.
        return version == 196608;
    }

    public synchronized NativeResource registerNativeResource(Closeable item) {

        /* Generate a new ID for the resource to allocate. */
        int id = allocateResourceId();

        /* Insert a resource into the internal map of resources. */
        NativeResource res = new ClosableNativeResource(id, item);
        this.nativeResources.put(id, res);

        /* Send a request to register the allocated resource. */
        byte[] req = new byte[7 + 8];
        writeU8(req, 7, id);
        byte[] reply = sendRequest(13, nextRequestId(), req, 0, req.length);

        /* Check if the registeration was successful. */
        // A non-zero reply status raises InternalError.
        if(readU1At(reply, 0) != 0) { throw new InternalError(); }

        return res;
    }

    /**
     * Allocates a valid resource ID.
     *
     * @return valid resouce ID.
     */
    private synchronized int allocateResourceId() {
        int id = this.nextResourceId;
        // Ids still in use are skipped, and the counter restarts at 1 once it has wrapped to zero
        // or below, so a live id is never handed out twice. With 3 and 4 in use and nextResourceId
        // at 3, this returns 5 and stores 6.
        while (id <= 0 || this.nativeResources.containsKey(id)) {
            if(id <= 0) id = 1;
            else id++;
        }

        // Store the following id
        this.nextResourceId = id + 1;

        return id;
    }

    public synchronized void closeNativeResource(int id) {
        /* Close and unregister the native resource. */
        final NativeResource res = this.nativeResources.remove(id);
        // The resource is closed locally only and no frame is sent. An unknown id is ignored.
        if(res != null) {
            try {
                res.getResource().close();
            }
            catch (final IOException e) {
                // Nothing to do
            }
        }
    }

    public synchronized NativeResource unregisterNativeResource(int id) throws IllegalArgumentException {
        /* Remove the resource. */
        NativeResource res = this.nativeResources.remove(id);

        /* Send a request to the server to unregister the resource. */
        if(res != null) {
            byte[] req = new byte[7 + 8];
            writeU8(req, 7, id);
            // The resource is removed without being closed. The server is told with a no-reply
            // frame whose id is 0.
            sendNoReplyRequest(14, req, req.length);
        }
        else { throw new IllegalArgumentException("Invalid resource ID " + id); }

        return res;
    }

    public synchronized NativeResource getNativeResource(int id) throws IllegalArgumentException {
        NativeResource res = this.nativeResources.get(id);

        if(res != null) { return res; }
        else { throw new IllegalArgumentException("Invalid resource ID " + id); }
    }

    public int getNativeResourceCloseFunctionId() {
        return this.closeFunctionId;
    }

    public synchronized void closeAllTheNativeResources() {
        // Close failures are ignored so every resource is attempted, and the map is emptied
        // afterwards.
        for (NativeResource res : this.nativeResources.values()) {
            try {
                res.getResource().close();
            }
            catch (final IOException e) {
                // Nothing to do
            }
        }
        this.nativeResources.clear();
    }

    /**
     * Closable resource.
     *
     */
    class ClosableNativeResource implements NativeResource {

        private final int resourceId;
        private final Closeable resource;

        public ClosableNativeResource(int id, Closeable resource) {
            this.resourceId = id;
            this.resource = resource;
        }

        public int getResourceId() {
            return this.resourceId;
        }

        @Override
        public Closeable getResource() {
            return this.resource;
        }
    }
}
