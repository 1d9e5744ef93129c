/*
 * Stand-in for S3, the simulator: not the simulator itself. It listens on a port, takes the
 * engine's connection and sends the requests of a script, one a line, printing each answer.
 * Meanwhile it serves the engine's own requests (immortal arrays it keeps, resources from a
 * folder, suspend, stop, native resources) and prints each. At the script's end it closes the
 * connection and exits.
 */
package s3;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Script lines: <code>handshake VERSION CLOSEID</code>, <code>type NAME</code>,
 * <code>method TYPEUID NAME DESCRIPTOR</code>, <code>invoke METHODUID ARG...</code> (a number,
 * <code>[1,2,3]</code> for an array's content, <code>#ID</code> for an immortal array, <code>-</code>
 * for null), <code>immortal ID DESCRIPTOR V,V,...</code>, <code>close RESOURCEID</code>,
 * <code>stop 0|1</code>. Blank lines and lines starting with '#' are skipped.
 */
public class S3 {

    private final PrintStream out;
    private final File resources;
    /** The descriptors of the methods resolved, by uid. */
    private final Map<Integer, String> descriptors = new HashMap<>();
    /** The immortal arrays' contents and element types, by id. */
    private final Map<Integer, long[]> immortals = new HashMap<>();
    private final Map<Integer, Character> immortalTypes = new HashMap<>();
    private Socket socket;
    private OutputStream os;
    private int nextId = 1;
    /** The reply awaited by the script, set by the reading thread. */
    private byte[] reply;
    private int replyId;
    private boolean closed;

    public S3(PrintStream out, File resources) {
        this.out = out;
        this.resources = resources;
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        String script = null;
        File resources = new File(".");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "-port": port = Integer.parseInt(args[i + 1]); break;
                case "-script": script = args[i + 1]; break;
                case "-resources": resources = new File(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if(script == null) { throw new IllegalArgumentException("Usage: S3 -port N -script FILE [-resources DIR]"); }
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("S3 listening on port " + server.getLocalPort());
        new S3(System.out, resources).run(server, Files.readAllLines(Paths.get(script)));
    }

    /**
     * Takes one connection, runs the script on it, then closes it.
     *
     * @param server the listening socket, closed once the connection is taken
     * @param script the script's lines
     * @throws IOException if the connection cannot be taken
     */
    public void run(ServerSocket server, List<String> script) throws IOException {
        this.socket = server.accept();
        server.close();
        this.os = this.socket.getOutputStream();
        Thread reader = new Thread(this::serve);
        reader.start();
        try {
            for (String line : script) {
                line = line.trim();
                if(!line.isEmpty() && !line.startsWith("#")) { this.out.println(line + " -> " + request(line.split("\\s+"))); }
            }
        }
        catch (IOException e) {
            this.out.println("connection closed");
        }
        this.socket.close();
        try {
            reader.join();
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Sends a script line's request and reads its answer.
     */
    private String request(String[] words) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        switch (words[0]) {
            case "handshake": {
                put(body, Long.parseLong(words[1]), 4);
                put(body, Long.parseLong(words[2]), 4);
                return "" + send(11, body).get();
            }
            case "type": {
                putName(body, words[1]);
                return "" + send(1, body).getInt();
            }
            case "method": {
                put(body, Long.parseLong(words[1]), 4);
                putName(body, words[2]);
                putName(body, words[3]);
                int uid = send(2, body).getInt();
                this.descriptors.put(uid, words[3]);
                return "" + uid;
            }
            case "invoke": return invoke(words, body);
            case "immortal": {
                int id = Integer.parseInt(words[1]);
                char type = words[2].charAt(1);
                String[] values = words.length > 3 ? words[3].split(",") : new String[0];
                long[] content = new long[values.length];
                for (int i = 0; i < values.length; i++) {
                    content[i] = bits(type, values[i]);
                }
                this.immortals.put(id, content);
                this.immortalTypes.put(id, type);
                return "kept";
            }
            case "close": {
                put(body, Long.parseLong(words[1]), 8);
                send(12, body);
                return "closed";
            }
            case "stop": {
                put(body, Long.parseLong(words[1]), 1);
                send(9, body);
                return "stopped";
            }
            default: throw new IllegalArgumentException("Unknown script line " + words[0]);
        }
    }

    /**
     * Invokes a method: its arguments are encoded by its descriptor, as is its answer.
     */
    private String invoke(String[] words, ByteArrayOutputStream body) throws IOException {
        int uid = Integer.parseInt(words[1]);
        String descriptor = this.descriptors.containsKey(uid) ? this.descriptors.get(uid) : "()V";
        List<String> parameters = parameters(descriptor);
        put(body, uid, 4);
        for (int p = 0; p < parameters.size(); p++) {
            String parameter = parameters.get(p), argument = words[2 + p];
            char type = parameter.charAt(parameter.length() - 1);
            if(parameter.length() == 1) { put(body, bits(type, argument), size(type, false)); }
            else if(parameter.charAt(0) == '[' && argument.startsWith("#")) {
                int id = Integer.parseInt(argument.substring(1));
                put(body, 1, 1);
                put(body, id, 4);
                put(body, this.immortals.get(id).length, 4);
            }
            else if(parameter.charAt(0) == '[') {
                String content = argument.substring(1, argument.length() - 1);
                String[] values = content.isEmpty() ? new String[0] : content.split(",");
                put(body, 0, 1);
                put(body, values.length, 4);
                for (String value : values) {
                    put(body, bits(type, value), size(type, true));
                }
            }
            // An object argument has no bytes.
        }
        ByteBuffer reply = send(3, body);
        int status = reply.get();
        StringBuilder answer = new StringBuilder("status " + status);
        char returnType = descriptor.charAt(descriptor.indexOf(')') + 1);
        if(status == 0 && descriptor.endsWith(")" + returnType) && returnType != 'V') {
            answer.append(" return ").append(text(returnType, get(reply, size(returnType, false))));
        }
        for (String parameter : parameters) {
            if(parameter.charAt(0) != '[') { continue; }
            if(reply.get() == 0) {
                answer.append(" -");
                continue;
            }
            char type = parameter.charAt(1);
            int from = reply.getInt(), count = reply.getInt();
            long[] values = new long[count];
            for (int i = 0; i < count; i++) {
                values[i] = get(reply, size(type, true));
            }
            answer.append(" [").append(from).append('+').append(count).append("]=").append(text(type, values, 0, count));
        }
        return answer.toString();
    }

    /**
     * Reads the engine's frames: replies go to the script, requests are served.
     */
    private void serve() {
        try {
            DataInputStream in = new DataInputStream(this.socket.getInputStream());
            for (;;) {
                byte[] header = new byte[7];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int code = h.get() & 0xff, id = h.getShort() & 0xffff;
                byte[] body = new byte[h.getInt()];
                in.readFully(body);
                if((code & 0x80) != 0) {
                    synchronized (this) {
                        this.reply = body;
                        this.replyId = id;
                        notifyAll();
                    }
                }
                else { serve(code, id, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)); }
            }
        }
        catch (IOException e) {
            // The connection is closed.
        }
        finally {
            synchronized (this) {
                this.closed = true;
                notifyAll();
            }
        }
    }

    /**
     * Serves one of the engine's requests and prints it.
     */
    private void serve(int code, int id, ByteBuffer request) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        put(reply, 0, 1);
        switch (code) {
            case 4:
            case 5: {
                int immortal = request.getInt(), from = request.getInt(), count = request.getInt();
                long[] content = this.immortals.get(immortal);
                char type = this.immortalTypes.get(immortal);
                for (int i = from; i < from + count; i++) {
                    if(code == 4) { put(reply, content[i], size(type, true)); }
                    else { content[i] = get(request, size(type, true)); }
                }
                this.out.println((code == 4 ? "refresh" : "flush") + " immortal " + immortal + " [" + from + "+" + count + "] " + text(type, content, from, count));
                break;
            }
            case 6: {
                int executing = request.getInt();
                byte[] name = new byte[request.getShort() & 0xffff];
                request.get(name);
                File file = new File(this.resources, new String(name));
                String found = "missing";
                if(file.isFile()) {
                    byte[] content = Files.readAllBytes(file.toPath());
                    put(reply, 1, 1);
                    put(reply, content.length, 4);
                    reply.write(content);
                    found = content.length + " bytes";
                }
                else { put(reply, 2, 1); }
                this.out.println("resource " + new String(name) + " for request " + executing + ": " + found);
                break;
            }
            case 7:
            case 8: {
                this.out.println("suspend " + (code == 7 ? "start" : "end") + " for request " + request.getInt());
                break;
            }
            case 10: {
                frame(code | 0x80, id, new byte[0]);
                this.out.println("stop asked by the engine");
                this.socket.close();
                return;
            }
            case 13: {
                this.out.println("register native resource " + request.getLong());
                break;
            }
            case 14: {
                this.out.println("unregister native resource " + request.getLong());
                return;
            }
            default: {
                this.out.println("unknown request " + code);
                return;
            }
        }
        frame(code | 0x80, id, reply.toByteArray());
    }

    /**
     * Sends a request and waits for its reply.
     */
    private ByteBuffer send(int code, ByteArrayOutputStream body) throws IOException {
        int id = this.nextId++;
        synchronized (this) {
            this.reply = null;
        }
        frame(code, id, body.toByteArray());
        synchronized (this) {
            while (this.reply == null && !this.closed) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                }
            }
            if(this.reply == null) { throw new EOFException(); }
            if(this.replyId != id) { throw new IOException("Reply to frame " + this.replyId + " instead of " + id); }
            return ByteBuffer.wrap(this.reply).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    private void frame(int code, int id, byte[] body) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        put(frame, code, 1);
        put(frame, id, 2);
        put(frame, body.length, 4);
        frame.write(body);
        synchronized (this.os) {
            this.os.write(frame.toByteArray());
            this.os.flush();
        }
    }

    /** Writes a value in little-endian order. */
    private static void put(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void putName(ByteArrayOutputStream out, String name) {
        byte[] bytes = name.getBytes();
        put(out, bytes.length, 2);
        out.write(bytes, 0, bytes.length);
    }

    /** Reads an unsigned value in little-endian order. */
    private static long get(ByteBuffer in, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value |= (in.get() & 0xffL) << (8 * i);
        }
        return value;
    }

    /**
     * The size of a value of a primitive type: as an argument (4 or 8 bytes) or packed in an array.
     */
    private static int size(char type, boolean packed) {
        if(type == 'J' || type == 'D') { return 8; }
        if(!packed || type == 'I' || type == 'F') { return 4; }
        return type == 'C' || type == 'S' ? 2 : 1;
    }

    /** The bits of a value of a primitive type, given as text. */
    private static long bits(char type, String text) {
        if(type == 'F') { return Float.floatToIntBits(Float.parseFloat(text)); }
        if(type == 'D') { return Double.doubleToLongBits(Double.parseDouble(text)); }
        if(type == 'Z') { return text.equals("true") || text.equals("1") ? 1 : 0; }
        return Long.parseLong(text);
    }

    /** The text of a value of a primitive type, given its bits. */
    private static String text(char type, long v) {
        switch (type) {
            case 'F': return "" + Float.intBitsToFloat((int) v);
            case 'D': return "" + Double.longBitsToDouble(v);
            case 'Z': return "" + (v != 0);
            case 'B': return "" + (byte) v;
            case 'S': return "" + (short) v;
            case 'C': return "" + (int) (char) v;
            case 'I': return "" + (int) v;
            default: return "" + v;
        }
    }

    /** The text of a run of values of a primitive type, within brackets. */
    private static String text(char type, long[] values, int from, int count) {
        List<String> texts = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            texts.add(text(type, values[i]));
        }
        return texts.toString();
    }

    /** The parameters of a method descriptor, such as "I" and "[B" for "(I[B)V". */
    private static List<String> parameters(String descriptor) {
        List<String> parameters = new ArrayList<>();
        int i = 1;
        while (descriptor.charAt(i) != ')') {
            int start = i;
            while (descriptor.charAt(i) == '[') {
                i++;
            }
            if(descriptor.charAt(i) == 'L') { i = descriptor.indexOf(';', i); }
            parameters.add(descriptor.substring(start, ++i));
        }
        return parameters;
    }
}
