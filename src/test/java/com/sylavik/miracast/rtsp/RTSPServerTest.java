/*
 * Runs the local RTSP relay on free loopback ports and plays the player's side with RtspPeer. The
 * tests check the answers to OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE and TEARDOWN. Packets added to
 * the shared DataList queue must reach the player unchanged, over UDP or interleaved on the RTSP
 * connection. Other tests cover players that leave or are reset, stopping the relay, and a port
 * that is already taken.
 */
package com.sylavik.miracast.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavik.TestApp;
import com.sylavik.miracast.RtspPeer;
import com.sylavik.miracast.data.DataList;
import com.sylavik.miracast.data.rtpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The local relay the player reads: RTSP on a free loopback port, the sink's RTP queue forwarded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RTSPServerTest {
    /**
     * Set by startRelay and read by each test to build request URLs and connect.
     */
    private int rtspPort;

    /** A relay on free loopback ports with an empty RTP queue. */
    private RTSPServer startRelay() throws Exception {
        // The probe socket is closed before the relay binds, which frees the port number for the
        // relay.
        try (ServerSocket probe = new ServerSocket(0)) {
            rtspPort = probe.getLocalPort();
        }
        int rtcpPort;
        // A free datagram port is found the same way, and the relay is given one less than it as
        // its first argument.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            rtcpPort = probe.getLocalPort();
        }
        // The queue is a shared singleton, so it is cleared to keep packets from an earlier test
        // from being relayed.
        DataList.INSTANCE.getRtpListBuffer().clear();
        // The relay is created on these ports and started before being returned, so callers only
        // need to connect.
        RTSPServer server = new RTSPServer(rtcpPort - 1, rtspPort);
        server.serverStart();
        return server;
    }

    @Test
    public void answersThePlayerAndRelaysQueuedRtpOverUdpAndTcp() throws Exception {
        RTSPServer server = startRelay();
        try (RtspPeer player = RtspPeer.connect(rtspPort); DatagramSocket udp = new DatagramSocket(0)) {
            String r = player.request("OPTIONS rtsp://localhost:" + rtspPort + " RTSP/1.0\nCSeq: 1\n\n");
            // The reply header is spelled "Cseq" even though the request sends "CSeq", and the
            // match is exact.
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\n") && r.contains("Cseq: 1\n")
                    && r.contains("Public: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE\n"));

            r = player.request("DESCRIBE rtsp://localhost:" + rtspPort + " RTSP/1.0\nCSeq: 2\nAccept: application/sdp\n\n");
            // SDP lines keep \r\n because RtspPeer.read strips \r only from header lines and
            // returns the body bytes unchanged.
            assertTrue(r, r.contains("Content-Type: application/sdp") && r.contains("m=video 0 RTP/AVP 33\r\n")
                    && r.contains("a=rtpmap:33 MP2T/90000\r\n"));

            // RTP over UDP to the player's client_port, sent from the even server_port
            int a = udp.getLocalPort();
            r = player.request("SETUP rtsp://localhost:" + rtspPort + "/trackID=1 RTSP/1.0\nCSeq: 3\n"
                    + "Transport: RTP/AVP/UDP;unicast;client_port=" + a + "-" + (a + 1) + "\n\n");
            // Captures the server_port pair that follows the echoed client ports, for example
            // 50000-50001.
            Matcher m = Pattern.compile("client_port=" + a + "-" + (a + 1) + ";server_port=(\\d+)-(\\d+);").matcher(r);
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\n") && m.find());
            int serverPort = Integer.parseInt(m.group(1));
            // The pair must be an even port and the port after it.
            assertEquals(0, serverPort % 2);
            assertEquals(serverPort + 1, Integer.parseInt(m.group(2)));

            // The relayed datagram must come from the even server_port reported by SETUP.
            assertEquals(serverPort, relayedOverUdp(udp, 1).getPort());
            assertTrue(player.request("TEARDOWN rtsp://localhost:" + rtspPort + " RTSP/1.0\nCSeq: 4\n\n")
                    .startsWith("RTSP/1.0 200 OK\n"));

            // RTP interleaved on the RTSP connection, as the player asks with rtsp_transport=tcp
            r = player.request("SETUP rtsp://localhost:" + rtspPort + "/trackID=1 RTSP/1.0\nCSeq: 5\n"
                    + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\n\n");
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\n") && r.contains("Transport: RTP/AVP/TCP;unicast;interleaved=0-1\n"));
            // PLAY sends a fixed session value that is not compared with anything from the SETUP
            // reply.
            r = player.request("PLAY rtsp://localhost:" + rtspPort + " RTSP/1.0\nCSeq: 6\nSession: 11875d20035702ca\n\n");
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\n") && r.contains("RTP-Info: url=rtsp://"));
            byte[] ts = packet(2);
            // The packet is padded to a 1400-byte buffer with its real length 200, so the relay
            // must send only those 200 bytes.
            DataList.INSTANCE.getRtpListBuffer().add(new rtpPacket(Arrays.copyOf(ts, 1400), ts.length));
            // `frame` fails unless the data starts with '$' and channel 0; its 16-bit length must
            // be 200.
            assertArrayEquals(ts, player.frame());
            assertTrue(player.request("PAUSE rtsp://localhost:" + rtspPort + " RTSP/1.0\nCSeq: 7\n\n").startsWith("RTSP/1.0 200 OK\n"));
            assertTrue(player.request("TEARDOWN rtsp://localhost:" + rtspPort + " RTSP/1.0\nCSeq: 8\n\n").startsWith("RTSP/1.0 200 OK\n"));
            // the relay is stopped before its player leaves
            server.stop();
        }
    }

    @Test
    public void servesTheNextPlayerAfterOneLeavesOrIsResetAndStopFreesThePort() throws Exception {
        RTSPServer server = startRelay();
        // One OPTIONS request is reused to check that each successive player is answered.
        String options = "OPTIONS rtsp://localhost:" + rtspPort + " RTSP/1.0\nCSeq: 1\n\n";
        // a player that leaves without TEARDOWN
        try (RtspPeer player = RtspPeer.connect(rtspPort)) {
            // Closing at the end of the try block drops the connection without a TEARDOWN.
            assertTrue(player.request(options).startsWith("RTSP/1.0 200 OK\n"));
        }
        // a player whose connection is reset
        try (Socket s = new Socket("127.0.0.1", rtspPort)) {
            assertTrue(new RtspPeer(s).request(options).startsWith("RTSP/1.0 200 OK\n"));
            // SO_LINGER set on with a zero timeout makes the close send a TCP reset instead of a
            // normal close.
            s.setSoLinger(true, 0);
        }
        // the next player is answered and its SETUP starts the relay
        try (RtspPeer player = RtspPeer.connect(rtspPort); DatagramSocket udp = new DatagramSocket(0)) {
            assertTrue(player.request(options).startsWith("RTSP/1.0 200 OK\n"));
            int a = udp.getLocalPort();
            assertTrue(player.request("SETUP rtsp://localhost:" + rtspPort + "/trackID=1 RTSP/1.0\nCSeq: 2\n"
                    + "Transport: RTP/AVP/UDP;unicast;client_port=" + a + "-" + (a + 1) + "\n\n").startsWith("RTSP/1.0 200 OK\n"));
            // Sequence 3 tells this packet apart from those of the first test.
            relayedOverUdp(udp, 3);
            assertTrue(player.request("TEARDOWN rtsp://localhost:" + rtspPort + " RTSP/1.0\nCSeq: 3\n\n")
                    .startsWith("RTSP/1.0 200 OK\n"));
        }
        // stopped while it waits for the next player: the port is closed
        Thread.sleep(500);
        // The pause lets the relay return to waiting for the next player before it is stopped.
        server.stop();
        boolean closed = false;
        // Tries up to 30 times, 100 ms apart; a refused connection proves the port is closed.
        for (int i = 0; i < 30 && !closed; i++) {
            try (Socket late = new Socket("127.0.0.1", rtspPort)) {
                Thread.sleep(100);
            } catch (ConnectException e) {
                closed = true;
            }
        }
        assertTrue("the stopped relay still listens", closed);
    }

    @Test
    public void aBusyRtspPortDoesNotCrashTheApp() throws Exception {
        // Every uncaught throwable on any thread is collected, and the previous handler is
        // restored in finally.
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try (ServerSocket busy = new ServerSocket(0)) {
            // The relay is pointed at a port another socket already holds, and any failure must
            // not escape as uncaught.
            RTSPServer server = new RTSPServer(0, busy.getLocalPort());
            server.serverStart();
            Thread.sleep(1000);
            server.stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(uncaught.toString(), uncaught.isEmpty());
    }

    /** Queues packet(seq) for the relay and checks that the player's UDP port receives it whole. */
    private static DatagramPacket relayedOverUdp(DatagramSocket udp, int seq) throws Exception {
        byte[] ts = packet(seq);
        // Queues a 200-byte packet in a 1400-byte buffer, the same way as the TCP case.
        DataList.INSTANCE.getRtpListBuffer().add(new rtpPacket(Arrays.copyOf(ts, 1400), ts.length));
        udp.setSoTimeout(5000);
        // The 2000-byte buffer is larger than the packet, so extra or missing bytes show up as a
        // length mismatch.
        DatagramPacket got = new DatagramPacket(new byte[2000], 2000);
        udp.receive(got);
        assertArrayEquals(ts, Arrays.copyOf(got.getData(), got.getLength()));
        return got;
    }

    /** An RTP header with the given sequence number and a 188-byte MPEG-TS packet. */
    static byte[] packet(int seq) {
        // A 12-byte RTP header is followed by one 188-byte transport stream packet, 200 bytes in
        // total.
        byte[] p = new byte[12 + 188];
        // 0x80 sets RTP version 2, and 33 is the payload type that the SDP maps to MP2T.
        p[0] = (byte) 0x80;
        p[1] = 33;
        // Only the low byte of the sequence number is set, so seq 256 would be written as 0.
        p[3] = (byte) seq;
        // 0x47 is the MPEG-TS sync byte that starts the transport packet.
        p[12] = 0x47;
        return p;
    }
}
