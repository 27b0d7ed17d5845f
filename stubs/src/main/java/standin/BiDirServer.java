// Stand-in for the application server's side of bidirectional IIOP (see README), which the ORB
// used here cannot do (it does not reuse a connection that a client opened): a server on
// 127.0.0.1 that speaks enough GIOP 1.2 itself.  Its one object, at getIOR(), has one
// operation, callback(in Object target, in string text): the server calls target.echo(text)
// back over the connection the call came in on, and answers "callback said: " + the answer.
// It prints the listen point that the request's BiDirIIOPServiceContext (context 5) names.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class BiDirServer
{
    private static final byte REQUEST = 0;
    private static final byte REPLY = 1;

    private final ServerSocket listener;
    private final String host;

    public BiDirServer(String host, int port) throws IOException
    {
        this.host = host;
        listener = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread accepting = new Thread(this::accept, "standin-bidir");
        accepting.setDaemon(true);
        accepting.start();
    }

    public int getPort()
    {
        return listener.getLocalPort();
    }

    public void stop() throws IOException
    {
        listener.close();
    }

    /** java standin.BiDirServer port ior-file: serves on 127.0.0.1:port, the IOR in the file. */
    public static void main(String[] args) throws Exception
    {
        BiDirServer server = new BiDirServer("127.0.0.1", Integer.parseInt(args[0]));
        java.nio.file.Files.write(java.nio.file.Paths.get(args[1]), server.getIOR().getBytes(StandardCharsets.US_ASCII));
        System.out.println("standin: bidirectional server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /** The IOR of the callback service: one IIOP 1.2 profile, object key "callbacks". */
    public String getIOR()
    {
        Out profile = new Out();
        profile.octet((byte)0);
        profile.octet((byte)1);
        profile.octet((byte)2);
        profile.string(host);
        profile.ushort(getPort());
        profile.octets("callbacks".getBytes(StandardCharsets.US_ASCII));
        profile.ulong(0);
        Out ior = new Out();
        ior.octet((byte)0);
        ior.string("IDL:standin/CallbackService:1.0");
        ior.ulong(1);
        ior.ulong(0);
        ior.octets(profile.bytes());
        StringBuilder answer = new StringBuilder("IOR:");
        for (byte b : ior.bytes()) answer.append(String.format("%02x", b));
        return answer.toString();
    }

    private void accept()
    {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread serving = new Thread(() -> serve(socket), "standin-bidir-connection");
                serving.setDaemon(true);
                serving.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket)
    {
        try (Socket connection = socket) {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            int callbackIds = 1;
            while (true) {
                In request = In.read(in);
                if (request.type != REQUEST) continue;
                int requestId = request.ulong();
                request.octet();
                request.skip(3);
                request.ushort();
                request.octets();
                String operation = request.string();
                int contexts = request.ulong();
                for (int i = 0; i < contexts; i++) {
                    int id = request.ulong();
                    byte[] data = request.octets();
                    if (id == 5) {
                        In context = In.encapsulation(data);
                        context.ulong();
                        AppServer.say("bidirectional listen point " + context.string() + ":" + context.ushort());
                    }
                }
                request.align(8);
                if (!"callback".equals(operation)) {
                    AppServer.say("bidirectional request for " + operation + " not served");
                    continue;
                }
                byte[] targetKey = objectKey(request);
                String text = request.string();
                // the callback goes out on this connection, with an odd request id
                Out call = new Out(12);
                call.ulong(callbackIds);
                call.octet((byte)3);
                call.skip(3);
                call.ushort(0);
                call.octets(targetKey);
                call.string("echo");
                call.ulong(0);
                call.align(8);
                call.string(text);
                write(out, REQUEST, call);
                callbackIds += 2;
                In reply;
                do {
                    reply = In.read(in);
                } while (reply.type != REPLY);
                reply.ulong();
                int status = reply.ulong();
                int replyContexts = reply.ulong();
                for (int i = 0; i < replyContexts; i++) {
                    reply.ulong();
                    reply.octets();
                }
                reply.align(8);
                String answer = (status == 0) ? reply.string() : "reply status " + status;
                AppServer.say("called back over the same connection: " + answer);
                Out result = new Out(12);
                result.ulong(requestId);
                result.ulong(0);
                result.ulong(0);
                result.align(8);
                result.string("callback said: " + answer);
                write(out, REPLY, result);
            }
        } catch (IOException ended) {
            // the client closed the connection
        }
    }

    /** The object key of the IOR at the reader's position (its first IIOP profile's). */
    private static byte[] objectKey(In in)
    {
        in.string();
        int profiles = in.ulong();
        byte[] key = null;
        for (int i = 0; i < profiles; i++) {
            int tag = in.ulong();
            byte[] data = in.octets();
            if (tag == 0 && key == null) {
                In profile = In.encapsulation(data);
                profile.octet();
                profile.octet();
                profile.string();
                profile.ushort();
                key = profile.octets();
            }
        }
        return key;
    }

    private static void write(OutputStream out, byte type, Out body) throws IOException
    {
        byte[] bytes = body.bytes();
        ByteBuffer header = ByteBuffer.allocate(12);
        header.put("GIOP".getBytes(StandardCharsets.US_ASCII)).put((byte)1).put((byte)2).put((byte)0).put(type).putInt(bytes.length);
        out.write(header.array());
        out.write(bytes);
        out.flush();
    }

    /** CDR, big-endian, aligned from the start of the message or encapsulation. */
    static class Out
    {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final int base;

        Out() { this(0); }

        /** base: how many octets come before these (12 for a message body after its header). */
        Out(int base) { this.base = base; }

        void align(int n) { while ((bytes.size() + base) % n != 0) bytes.write(0); }
        void skip(int n) { for (int i = 0; i < n; i++) bytes.write(0); }
        void octet(byte b) { bytes.write(b); }
        void ushort(int s) { align(2); bytes.write(s >> 8); bytes.write(s); }
        void ulong(int l) { align(4); for (int shift = 24; shift >= 0; shift -= 8) bytes.write(l >> shift); }
        void octets(byte[] b) { ulong(b.length); bytes.write(b, 0, b.length); }
        void string(String s) { byte[] b = s.getBytes(StandardCharsets.ISO_8859_1); ulong(b.length + 1); bytes.write(b, 0, b.length); bytes.write(0); }
        byte[] bytes() { return bytes.toByteArray(); }
    }

    /** A GIOP message body (or an encapsulation) being read, in the byte order it says. */
    static class In
    {
        final byte type;
        private final ByteBuffer buffer;
        private final int base;

        private In(byte type, byte[] body, int base, ByteOrder order)
        {
            this.type = type;
            this.buffer = ByteBuffer.wrap(body).order(order);
            this.base = base;
        }

        static In read(DataInputStream in) throws IOException
        {
            byte[] header = new byte[12];
            in.readFully(header);
            ByteOrder order = (header[6] & 1) == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            byte[] body = new byte[ByteBuffer.wrap(header, 8, 4).order(order).getInt()];
            in.readFully(body);
            return new In(header[7], body, 12, order);
        }

        static In encapsulation(byte[] data)
        {
            In in = new In((byte)-1, data, 0, data[0] == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            in.octet();
            return in;
        }

        void align(int n) { while ((buffer.position() + base) % n != 0) buffer.get(); }
        void skip(int n) { buffer.position(buffer.position() + n); }
        byte octet() { return buffer.get(); }
        int ushort() { align(2); return buffer.getShort() & 0xffff; }
        int ulong() { align(4); return buffer.getInt(); }
        byte[] octets() { byte[] b = new byte[ulong()]; buffer.get(b); return b; }
        String string() { byte[] b = new byte[ulong()]; buffer.get(b); return new String(b, 0, b.length - 1, StandardCharsets.ISO_8859_1); }
    }
}
