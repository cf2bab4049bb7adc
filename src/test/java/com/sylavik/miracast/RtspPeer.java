package com.sylavik.miracast;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The peer's end of an RTSP connection on loopback (a Miracast source or a player), as tests play it. */
public final class RtspPeer implements Closeable {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    public RtspPeer(Socket socket) throws IOException {
        this.socket = socket;
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** Connects to 127.0.0.1:port, waiting up to 5 s for the server to listen. */
    public static RtspPeer connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new RtspPeer(new Socket("127.0.0.1", port));
            } catch (ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Sends a message written with \n line ends as RTSP (\r\n). */
    public void send(String msg) throws IOException {
        out.write(msg.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads one message: start line and headers up to the blank line, then Content-Length bytes of body. */
    public String read() throws IOException {
        StringBuilder m = new StringBuilder();
        int len = 0;
        String l;
        while ((l = line()) != null && !l.isEmpty()) {
            m.append(l).append('\n');
            if (l.toLowerCase(Locale.US).startsWith("content-length:")) len = Integer.parseInt(l.substring(15).trim());
        }
        byte[] body = new byte[len];
        in.readFully(body);
        return m.append('\n').append(new String(body, StandardCharsets.UTF_8)).toString();
    }

    public String request(String msg) throws IOException {
        send(msg);
        return read();
    }

    /** Reads one interleaved frame ('$', channel 0, 16-bit length) and returns its payload. */
    public byte[] frame() throws IOException {
        if (in.readByte() != '$' || in.readByte() != 0) throw new IOException("not an interleaved frame");
        byte[] payload = new byte[in.readUnsignedShort()];
        in.readFully(payload);
        return payload;
    }

    private String line() throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return b.length() == 0 ? null : b.toString();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
