/*
 * Tests LAN gateway discovery through a Robolectric shadow of OutServerIp that records each UDP
 * send and hands out queued answers, so discovery runs with nothing on the network. It also checks
 * two utilities: zipping a single file, and the offset of TimeUtils.getHassTime from the server
 * clock. The shadow and the tests share state only through the static answers queue and sent list.
 * For the clock, a loopback socket serves HTTP replies whose Date header is an hour ahead, and
 * getHassTime is polled until its offset matches.
 */
package com.sylavik.jar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sylavik.HassApp;
import com.sylavik.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * LAN gateway discovery with the gateway's answers fed in (the multicast send and receive are replaced: nothing
 * leaves the machine), and the hotel server's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = LanTimeTest.FedGateway.class,
        instrumentedPackages = "com.sylavik.jar.utils.OutServerIp")
public class LanTimeTest {
    /**
     * Static so that the shadow, whose instances Robolectric creates itself, and the test see the
     * same queue and log.
     */
    static final LinkedList<String> answers = new LinkedList<>();
    static final List<String> sent = new ArrayList<>();
    /**
     * A static field keeps the listener strongly reachable for as long as the test runs.
     */
    static LANMessageNotify listener;

    /** Stands in for the UDP exchange with the hotel LAN gateway. */
    @Implements(OutServerIp.class)
    public static class FedGateway {
        @Implementation
        protected boolean sendUdpMessage(String ip, int port, String msg) {
            sent.add(ip + ":" + port + " " + msg);
            return true;
        }

        @Implementation
        protected String getUdpReceive(String ip, int port) {
            // Returns the oldest queued answer, or an empty string once the queue is empty.
            return answers.isEmpty() ? "" : answers.removeFirst();
        }
    }

    @Test
    public void gatewayAnswerIsParsedAfterABadOne() throws Exception {
        // The first answer has no output_nic, so the client must ask again; the second answer
        // carries the address.
        answers.add("{\"other\":1}");
        answers.add("{\"output_nic\":\"10.8.0.2\"}");
        String[] got = {null};
        LANMessageClient client = new LANMessageClient();
        listener = ip -> got[0] = ip.sc.serverIp; // the client holds it weakly
        client.setServerMessageNotify(listener);
        client.start();
        // Up to 400 rounds of 20 ms (about 8 s), draining the main looper so the listener call
        // posted to it can run.
        for (int i = 0; i < 400 && got[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("10.8.0.2", got[0]);
        // Exactly two identical sends, one for each answer read, and none after the usable answer.
        assertEquals(List.of("239.255.255.253:2901 message", "239.255.255.253:2901 message"), sent);

        // a client started with no listener hands its answer to nobody, without crashing
        answers.add("{\"output_nic\":\"10.8.0.3\"}");
        // This client reads the third queued answer; the fixed wait of 50 rounds of 20 ms (about 1
        // s) gives it time to send once and deliver to no listener.
        new LANMessageClient().start();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, sent.size());
    }

    @Test
    public void zipOfOneFileKeepsItsName() throws Exception {
        File dir = HassApp.getContext().getCacheDir();
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "room 101".getBytes(StandardCharsets.UTF_8));
        File zip = new File(dir, "notes.zip");
        // The source is one file path, not a directory.
        FileCall.zip(notes.getPath(), zip.getPath());
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry e = z.entries().nextElement();
            assertEquals(1, z.size());
            // The entry is named by the file alone, without the cache directory in front.
            assertEquals("notes.txt", e.getName());
            assertEquals("room 101", new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void hassTimeFollowsTheServerDateHeader() throws Exception {
        long ahead = 3600_000L;
        // Port 0 binds any free loopback port, with a backlog of 5.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Each connection gets its request read once and a reply dated an hour ahead; the loop
            // ends when accept throws because the try-with-resources has closed the server.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket s = server.accept()) {
                            s.getInputStream().read(new byte[2048]);
                            // ahead / 1000 is 3600 seconds, added to the current UTC time.
                            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                                    ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(ahead / 1000));
                            OutputStream os = s.getOutputStream();
                            os.write(("HTTP/1.0 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\n\r\n")
                                    .getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            // A daemon thread cannot keep the JVM alive after the tests end.
            t.setDaemon(true);
            t.start();
            HassApp.saveParam("server", "127.0.0.1:" + server.getLocalPort());
            // Date headers have whole-second precision and the exchange takes time, so 2 s of
            // slack is allowed around the one-hour offset.
            assertSkew(ahead, 2000);
        }
        // later calls fetch again: a server that is gone resets the skew
        assertSkew(0, 100);
    }

    /** Calls getHassTime every 50 ms (it answers from the last fetch and fetches anew every few calls). */
    static void assertSkew(long expected, long within) throws InterruptedException {
        long skew = 0;
        // 100 tries 50 ms apart give getHassTime about 5 s to fetch again and pick up the new
        // offset.
        for (int i = 0; i < 100; i++) {
            skew = TimeUtils.getHassTime() - System.currentTimeMillis();
            if (Math.abs(skew - expected) < within) return;
            Thread.sleep(50);
        }
        fail("skew " + skew);
    }
}
