/*
 * Stand-in for an RTMP publishing client library (no registry serves a small plain-Java one),
 * written from its caller, com.renlavio.encoder.LiveSender. It speaks RTMP over TCP: the simple
 * handshake (C0/C1/C2), chunked messages with a set chunk size, the AMF0 commands connect,
 * releaseStream, FCPublish, createStream, publish, FCUnpublish and deleteStream, and the audio (8)
 * and video (9) messages whose bodies are FLV tag bodies.
 * The URL is rtmp://host[:port]/app/playpath: app is the first path part, playpath the rest.
 */
package net.rtmp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * connect reads with the given timeout until the server sends NetStream.Publish.Start, then lifts
 * it; the stream id comes from the createStream _result, or is 1 when that carries no number.
 * Replies are matched by transaction number, which counts up from 1 over every command sent. An
 * _error, any other first onStatus code or a socket closed by the server raises RefusedException.
 * Incoming chunks are gathered per chunk stream id, each keeping its last header, under the
 * server's Set Chunk Size. writeMessage is synchronized, so the chunks of two messages never
 * interleave. close sends FCUnpublish and deleteStream only once a stream id is set.
 */
public class RtmpPublisher {
    /** The server answered with an error or closed the session: it refuses this app or stream. */
    public static class RefusedException extends IOException {
        public RefusedException(String msg) { super(msg); }
    }

    private static final int CHUNK_SIZE = 4096;
    private static final int CSID_CONTROL = 2, CSID_COMMAND = 3, CSID_AUDIO = 4, CSID_VIDEO = 6;

    private volatile Socket mSocket;
    private DataInputStream mIn;
    private OutputStream mOut;
    private int mInChunkSize = 128;
    private int mStreamId;
    private String mPlayPath;
    private int mTransaction = 1;
    private final Map<Integer, int[]> mInHeaders = new HashMap<>();      // csid -> {length, type, streamId, extended}
    private final Map<Integer, ByteArrayOutputStream> mInPayloads = new HashMap<>();

    /** Handshake, connect, createStream and publish; returns once the server said Publish.Start. */
    public void connect(String url, int timeoutMs) throws IOException {
        if (!url.startsWith("rtmp://")) throw new IOException("not an rtmp URL: " + url);
        String rest = url.substring(7);
        int slash = rest.indexOf('/');
        String hostPort = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        slash = path.indexOf('/');
        String app = slash < 0 ? path : path.substring(0, slash);
        mPlayPath = slash < 0 ? "" : path.substring(slash + 1);
        int colon = hostPort.lastIndexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        int port;
        try {
            port = colon < 0 ? 1935 : Integer.parseInt(hostPort.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IOException("bad port: " + url);
        }
        String tcUrl = "rtmp://" + hostPort + "/" + app;

        mSocket = new Socket();
        mSocket.connect(new InetSocketAddress(host, port), timeoutMs);
        mSocket.setSoTimeout(timeoutMs);
        mSocket.setTcpNoDelay(true);
        mIn = new DataInputStream(mSocket.getInputStream());
        mOut = new BufferedOutputStream(mSocket.getOutputStream(), CHUNK_SIZE + 64);
        handshake();

        writeMessage(CSID_CONTROL, 1, 0, 0, new byte[]{0, 0, (byte) (CHUNK_SIZE >> 8), (byte) CHUNK_SIZE});
        Map<String, Object> cmd = new LinkedHashMap<>();
        cmd.put("app", app);
        cmd.put("type", "nonprivate");
        cmd.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        cmd.put("tcUrl", tcUrl);
        command("connect", cmd);
        expectResult(1);
        command("releaseStream", null, mPlayPath);
        command("FCPublish", null, mPlayPath);
        int createTx = mTransaction;
        command("createStream", (Object) null);
        List<Object> created = expectResult(createTx);
        mStreamId = created.size() > 3 && created.get(3) instanceof Double ? ((Double) created.get(3)).intValue() : 1;
        writeMessage(CSID_AUDIO, 20, mStreamId, 0, amf("publish", 0.0, null, mPlayPath, "live"));
        while (true) {
            List<Object> msg = readCommand();
            if (!"onStatus".equals(msg.get(0))) continue;
            Object code = msg.size() > 3 && msg.get(3) instanceof Map ? ((Map<?, ?>) msg.get(3)).get("code") : null;
            if ("NetStream.Publish.Start".equals(code)) break;
            throw new RefusedException("publish: " + code);
        }
        mSocket.setSoTimeout(0);
    }

    public void writeAudio(int timestamp, byte[] flvBody) throws IOException {
        writeMessage(CSID_AUDIO, 8, mStreamId, timestamp, flvBody);
    }

    public void writeVideo(int timestamp, byte[] flvBody) throws IOException {
        writeMessage(CSID_VIDEO, 9, mStreamId, timestamp, flvBody);
    }

    /** Ends the publishing (FCUnpublish, deleteStream) and closes the socket. */
    public void close() {
        if (mSocket == null) return;
        try {
            if (mStreamId != 0) {
                command("FCUnpublish", null, mPlayPath);
                command("deleteStream", null, (double) mStreamId);
            }
        } catch (IOException ignored) {
        }
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void handshake() throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        int time = (int) (System.currentTimeMillis() & 0x7fffffff);
        c1[0] = (byte) (time >>> 24); c1[1] = (byte) (time >>> 16); c1[2] = (byte) (time >>> 8); c1[3] = (byte) time;
        c1[4] = c1[5] = c1[6] = c1[7] = 0;
        mOut.write(3);
        mOut.write(c1);
        mOut.flush();
        if (mIn.readUnsignedByte() != 3) throw new IOException("handshake: bad version");
        byte[] s1 = new byte[1536];
        mIn.readFully(s1);
        mOut.write(s1);                 // C2 echoes S1
        mOut.flush();
        mIn.readFully(new byte[1536]);  // S2
    }

    private void command(String name, Object... args) throws IOException {
        Object[] all = new Object[args.length + 2];
        all[0] = name;
        all[1] = (double) mTransaction++;
        System.arraycopy(args, 0, all, 2, args.length);
        writeMessage(CSID_COMMAND, 20, 0, 0, amf(all));
    }

    private List<Object> expectResult(int transaction) throws IOException {
        while (true) {
            List<Object> msg = readCommand();
            if (msg.size() < 2 || !(msg.get(1) instanceof Double) || ((Double) msg.get(1)).intValue() != transaction) continue;
            if ("_result".equals(msg.get(0))) return msg;
            if ("_error".equals(msg.get(0))) throw new RefusedException("refused: " + (msg.size() > 3 ? msg.get(3) : ""));
        }
    }

    /** Reads messages until an AMF0 command comes, following the server's chunk size on the way. */
    private List<Object> readCommand() throws IOException {
        while (true) {
            int[] type = new int[1];
            byte[] body;
            try {
                body = readMessage(type);
            } catch (java.io.EOFException e) {
                throw new RefusedException("closed by server");
            }
            if (type[0] == 1 && body.length >= 4) {
                mInChunkSize = ((body[0] & 0x7f) << 24) | ((body[1] & 0xff) << 16) | ((body[2] & 0xff) << 8) | (body[3] & 0xff);
            } else if (type[0] == 20) {
                return new AmfReader(body).readAll();
            }
        }
    }

    private byte[] readMessage(int[] type) throws IOException {
        while (true) {
            int b = mIn.readUnsignedByte();
            int fmt = b >> 6, csid = b & 0x3f;
            if (csid == 0) csid = 64 + mIn.readUnsignedByte();
            else if (csid == 1) csid = 64 + mIn.readUnsignedByte() + (mIn.readUnsignedByte() << 8);
            int[] h = mInHeaders.get(csid);
            if (h == null) mInHeaders.put(csid, h = new int[4]);
            if (fmt <= 2) {
                int ts = read24();
                if (fmt <= 1) {
                    h[0] = read24();
                    h[1] = mIn.readUnsignedByte();
                    if (fmt == 0) h[2] = Integer.reverseBytes(mIn.readInt());
                }
                h[3] = ts == 0xffffff ? 1 : 0;
            }
            if (h[3] != 0) mIn.readInt();   // extended timestamp
            ByteArrayOutputStream payload = mInPayloads.get(csid);
            if (payload == null) mInPayloads.put(csid, payload = new ByteArrayOutputStream());
            byte[] part = new byte[Math.min(mInChunkSize, h[0] - payload.size())];
            mIn.readFully(part);
            payload.write(part);
            if (payload.size() >= h[0]) {
                mInPayloads.remove(csid);
                type[0] = h[1];
                return payload.toByteArray();
            }
        }
    }

    private int read24() throws IOException {
        return (mIn.readUnsignedByte() << 16) | (mIn.readUnsignedByte() << 8) | mIn.readUnsignedByte();
    }

    /** One message as type-0 first chunk and type-3 continuations. */
    private synchronized void writeMessage(int csid, int type, int streamId, int timestamp, byte[] body) throws IOException {
        boolean extended = timestamp >= 0xffffff;
        int ts = extended ? 0xffffff : timestamp;
        mOut.write(csid);
        mOut.write(new byte[]{(byte) (ts >> 16), (byte) (ts >> 8), (byte) ts,
                (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length, (byte) type,
                (byte) streamId, (byte) (streamId >> 8), (byte) (streamId >> 16), (byte) (streamId >> 24)});
        for (int pos = 0; ; ) {
            if (extended) writeInt(timestamp);
            int n = Math.min(CHUNK_SIZE, body.length - pos);
            mOut.write(body, pos, n);
            pos += n;
            if (pos >= body.length) break;
            mOut.write(0xc0 | csid);
        }
        mOut.flush();
    }

    private void writeInt(int v) throws IOException {
        mOut.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    private static byte[] amf(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object v : values) writeAmf(out, v);
        return out.toByteArray();
    }

    private static void writeAmf(ByteArrayOutputStream out, Object v) {
        if (v == null) {
            out.write(5);
        } else if (v instanceof Double) {
            out.write(0);
            long bits = Double.doubleToLongBits((Double) v);
            for (int i = 56; i >= 0; i -= 8) out.write((int) (bits >> i));
        } else if (v instanceof String) {
            out.write(2);
            writeAmfString(out, (String) v);
        } else {
            out.write(3);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                writeAmfString(out, (String) e.getKey());
                writeAmf(out, e.getValue());
            }
            out.write(0); out.write(0); out.write(9);
        }
    }

    private static void writeAmfString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    /** AMF0 values of a command: numbers, booleans, strings, objects, ECMA arrays, null. */
    private static class AmfReader {
        private final byte[] b;
        private int p;

        AmfReader(byte[] b) { this.b = b; }

        List<Object> readAll() throws IOException {
            List<Object> list = new ArrayList<>();
            while (p < b.length) list.add(read());
            return list;
        }

        private Object read() throws IOException {
            int type = b[p++] & 0xff;
            switch (type) {
                case 0: {
                    long bits = 0;
                    for (int i = 0; i < 8; i++) bits = (bits << 8) | (b[p++] & 0xff);
                    return Double.longBitsToDouble(bits);
                }
                case 1: return b[p++] != 0;
                case 2: return string();
                case 3: case 8: {
                    if (type == 8) p += 4;
                    Map<String, Object> map = new LinkedHashMap<>();
                    while (true) {
                        String key = string();
                        if (key.isEmpty() && b[p] == 9) { p++; return map; }
                        map.put(key, read());
                    }
                }
                case 5: case 6: return null;
                default: throw new IOException("AMF0 type " + type);
            }
        }

        private String string() {
            int len = ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
            String s = new String(b, p + 2, len, StandardCharsets.UTF_8);
            p += 2 + len;
            return s;
        }
    }
}
