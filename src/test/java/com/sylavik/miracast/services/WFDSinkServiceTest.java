/*
 * Runs the Miracast sink with the test playing both ends: a shadowed WifiP2pManager records the
 * sink's registration and discovery, broadcasts feed it P2P state and group changes, a temporary
 * file replaces /proc/net/arp, and RtspPeer sockets act as the phone's RTSP source on 7236 and the
 * player on the relay port 8236. The first test follows a group-owner session from app start to
 * teardown. The others create WFDSinkService directly as a P2P client through sinkAsClient and
 * dial, end the control link in different ways, and check the loss report and the released ports.
 * host.services holds every service controller still to be destroyed.
 */
package com.sylavik.miracast.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.*;
import android.os.Looper;

import com.sylavik.AppHost;
import com.sylavik.TestApp;
import com.sylavik.common.httpserver.HttpServerProxy;
import com.sylavik.metotv.activity.MainActivity;
import com.sylavik.metotv.activity.StartActivity;
import com.sylavik.miracast.ICallBack;
import com.sylavik.miracast.ICommonInterface;
import com.sylavik.miracast.RtspPeer;
import com.sylavik.miracast.data.DataViewFactory;
import com.sylavik.miracast.dialog.LottieAlertDialog;
import com.sylavik.miracast.impl.WFDArpImpl;
import com.sylavik.miracast.impl.WFDSinkImpl;
import com.sylavik.miracast.ui.MPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Miracast sink as the app runs it: MainActivity starts WFDSinkService, Wi-Fi P2P events (Robolectric's
 * P2P manager) lead to the source, the test plays the phone's RTSP source on 127.0.0.1:7236 (the port the
 * sink dials) and the player's side of the local relay on 8236 (fixed by the sink).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = WFDSinkServiceTest.P2p.class)
public class WFDSinkServiceTest {
    /**
     * Same columns as /proc/net/arp, whose path tearDown restores; the rows written below line up
     * with it.
     */
    private static final String ARP_HEADER = "IP address       HW type     Flags       HW address            Mask     Device\n";

    /** Robolectric's P2P manager, also answering the calls the sink makes to register itself and discover. */
    @Implements(WifiP2pManager.class)
    public static class P2p extends ShadowWifiP2pManager {
        /**
         * Static, so helpers can reach the channel initialize last returned, on which sinkAsClient
         * sets connection info. These statics outlive each test; only discoveries is reset in
         * setUp.
         */
        static WifiP2pManager.Channel channel;
        static String name;
        static WifiP2pWfdInfo wfd;
        static int discoveries;

        @Implementation
        protected WifiP2pManager.Channel initialize(Context c, Looper l, WifiP2pManager.ChannelListener cl) {
            // Still delegates to Robolectric, so the channel is a real one that setConnectionInfo
            // accepts.
            return channel = super.initialize(c, l, cl);
        }

        @Implementation
        protected void setDeviceName(WifiP2pManager.Channel c, String n, WifiP2pManager.ActionListener l) {
            name = n;
        }

        @Implementation
        protected void setWfdInfo(WifiP2pManager.Channel c, WifiP2pWfdInfo info, WifiP2pManager.ActionListener l) {
            wfd = info;
        }

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            // Only counted; no peers are found and the listener is never called.
            discoveries++;
        }

        /**
         * A no-op that calls no listener.
         */
        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private File arp;

    @Before
    public void setUp() throws Exception {
        P2p.discoveries = 0;
        arp = File.createTempFile("arp", null);
        // One entry on the P2P interface whose hardware address 9e:00:00:00:00:01 does not match
        // the phone's, so the first ARP search finds nothing.
        Files.write(arp.toPath(), (ARP_HEADER + "192.168.49.7     0x1         0x2         9e:00:00:00:00:01     *        p2p-wlan0-0\n").getBytes());
        WFDArpImpl.INSTANCE.setArpFile(arp.getPath());
    }

    @After
    public void tearDown() {
        // Destroys the service controllers still listed before the ARP path the sink reads is
        // reset.
        for (ServiceController<?> c : host.services) c.destroy();
        HttpServerProxy.stopLocalWebServer();
        arp.delete();
        WFDArpImpl.INSTANCE.setArpFile("/proc/net/arp");
    }

    @Test
    public void phoneMirrorsItsScreenThroughTheSink() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so the test can see the sink switch it on and, at the end, off again.
        wifi.setWifiEnabled(false);
        com.sylavik.metotv.util.WifiManager.setLocalIPAddress(InetAddress.getByName("127.0.0.1"));
        host.start(new Intent(app, StartActivity.class).putExtra("room_no", "101").putExtra("miracast_enable", "1"));
        // Three seconds for the app's start-up before the controller's message arrives.
        host.pump(3000);
        // the room's controller tells the running app that an Android phone wants to mirror
        host.start(new Intent(app, MainActivity.class).putExtra("content", "{\"mobile_type\":\"android\"}"));
        host.pump(1500);

        // J1: the service is up, Wi-Fi on, the P2P receiver registered
        WFDSinkService service = host.service(WFDSinkService.class);
        assertNotNull("MainActivity starts the sink for an Android phone", service);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)));
        // the system hands bindService the binder of this running service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WFDSinkService.class),
                service.onBind(new Intent()));

        // J2: P2P on -> renamed, WFD sink info set, peer discovery repeating every 10 s
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // The P2P name is the device name with miracast appended.
        assertEquals(DataViewFactory.INSTANCE.getDeviceName() + "miracast", P2p.name);
        assertTrue(P2p.wfd.isEnabled() && P2p.wfd.isSessionAvailable());
        assertEquals(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK, P2p.wfd.getDeviceType());
        // 7236 is the control port the test's source listens on.
        assertEquals(7236, P2p.wfd.getControlPort());
        assertEquals(50, P2p.wfd.getMaxThroughput());
        assertEquals(1, P2p.discoveries);
        // Ten seconds of looper time trigger exactly one more discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, P2p.discoveries);

        // J2: as group owner the sink looks for its client in the ARP table every second; 31 misses give up
        WFDSinkImpl sink = (WFDSinkImpl) field(service, "wfdSinkImpl");
        // The sink is group owner with the phone as its only client, on the interface named in the
        // ARP rows.
        WifiP2pGroup group = new WifiP2pGroup();
        group.setIsGroupOwner(true);
        group.setInterface("p2p-wlan0-0");
        WifiP2pDevice phone = new WifiP2pDevice();
        phone.deviceAddress = "02:1a:2b:3c:4d:5e";
        group.addClient(phone);
        Intent connected = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
        broadcast(connected);
        // Once the first retry has run, the counter is jumped to the limit so the next miss gives
        // up.
        waitFor(() -> sink.getMArpRetryCount() > 0);
        sink.setMArpRetryCount(31);
        waitFor(() -> {
            // Runs posted main-looper work each round, as the failure toast is shown from it.
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowToast.showedToast("ARP find failed !");
        });
        assertEquals(2, sink.getMState());

        // Bound before the second broadcast so the sink's dial, once the ARP entry appears, finds
        // a listener; reuseAddress allows binding 7236 again right after an earlier close.
        try (ServerSocket listen = new ServerSocket()) {
            listen.setReuseAddress(true);
            listen.bind(new InetSocketAddress("127.0.0.1", 7236));
            listen.setSoTimeout(5000);
            // the phone connects again; its entry (the interface address differs in the first octet) appears a bit later
            broadcast(connected);
            waitFor(() -> sink.getMArpRetryCount() > 0);
            Files.write(arp.toPath(), "127.0.0.1        0x1         0x2         06:1A:2B:3C:4D:5E     *        p2p-wlan0-0\n".getBytes(),
                    StandardOpenOption.APPEND);
            // The source side is the accepted control connection; the player connects to the relay
            // the sink opened on 8236.
            try (RtspPeer source = new RtspPeer(listen.accept()); RtspPeer player = RtspPeer.connect(8236);
                 DatagramSocket udp = new DatagramSocket()) {
                session(source, player, udp);
                host.pump(500);
                assertNotNull("the sink shows the player screen", host.find(MPlayerActivity.class));

                // J3: the source tears down -> the sink answers, sends TEARDOWN, and the screen hears the loss
                String r = source.request("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\nCSeq: 5\n"
                        + "Content-Type: text/parameters\nContent-Length: 30\n\nwfd_trigger_method: TEARDOWN\n");
                // The 30-byte body is the trigger line sent with CR LF: 28 characters plus 2.
                assertTrue(r, r.startsWith("RTSP/1.0 200 OK\n") && r.contains("CSeq: 5\n"));
                r = source.read();
                // The sink's TEARDOWN names the stream URL and the session id the source gave in
                // its SETUP reply.
                assertTrue(r, r.startsWith("TEARDOWN rtsp://127.0.0.1/wfd1.0/streamid=0 RTSP/1.0\n") && r.contains("Session: 6B8B4567\n"));
                host.pump(500);
                assertTrue(ShadowDialog.getLatestDialog() instanceof LottieAlertDialog && ShadowDialog.getLatestDialog().isShowing());
                // J1: the screen stopped the service: receiver gone, Wi-Fi off again as the sink turned it on
                assertNull(host.service(WFDSinkService.class));
                assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)));
                assertFalse(wifi.isWifiEnabled());
                // The screen's 3 s close delay is run off before it is looked up again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                host.serve();
                assertNull("the screen closes 3 s later", host.find(MPlayerActivity.class));
            }
        }
    }

    @Test
    public void asClientTheSinkDialsTheGroupOwnerAndReportsTheEndOfTheControlStream() throws Exception {
        ServiceController<WFDSinkService> c = sinkAsClient();
        // Counted down once the sink reports the connection down.
        CountDownLatch lost = new CountDownLatch(1);
        // the player screen of an earlier session is still bound when this session starts
        onLost(c, lost);
        try (ServerSocket listen = listenAsSource()) {
            joinGroup();
            // Closing right after accept gives the sink an end of stream before any RTSP message.
            RtspPeer source = new RtspPeer(listen.accept());
            source.close();
            assertTrue("the end of the control stream is reported", lost.await(3, TimeUnit.SECONDS));
            // the relay's port 8236 is free for the next session once its player leaves after the stop
            try (RtspPeer player = RtspPeer.connect(8236)) {
                // Removed from host.services so tearDown does not destroy it twice; destroyed
                // while the player is still connected to the relay.
                host.services.remove(c);
                c.destroy();
            }
            // Polls until 8236 can be bound again, which shows the relay released its listen
            // socket after the stop.
            waitFor(() -> {
                try (ServerSocket next = new ServerSocket()) {
                    next.setReuseAddress(true);
                    next.bind(new InetSocketAddress("127.0.0.1", 8236));
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    /** The phone's source plays M1-M7 with the sink, then one RTP packet reaches the player through the relay. */
    private void session(RtspPeer source, RtspPeer player, DatagramSocket udp) throws Exception {
        // M1: the source's OPTIONS is answered with the Public methods; the sink then sends its
        // own OPTIONS, which the source answers.
        source.send("OPTIONS * RTSP/1.0\nCSeq: 1\nRequire: org.wfa.wfd1.0\n\n");
        String r = source.read();
        assertTrue(r, r.startsWith("RTSP/1.0 200 OK\n") && r.contains("CSeq: 1\n")
                && r.contains("Public: org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER\n"));
        r = source.read();
        assertTrue(r, r.startsWith("OPTIONS * RTSP/1.0\n") && r.contains("Require: org.wfa.wfd1.0\n"));
        source.send("RTSP/1.0 200 OK\nCSeq: 1\nPublic: org.wfa.wfd1.0, SET_PARAMETER, GET_PARAMETER\n\n");

        // M3 asks four parameters; Content-Length counts the body with each newline sent as CR LF.
        String asked = "wfd_content_protection\nwfd_video_formats\nwfd_audio_codecs\nwfd_client_rtp_ports\n";
        r = source.request("GET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\nCSeq: 2\nContent-Type: text/parameters\n"
                + "Content-Length: " + asked.replace("\n", "\r\n").length() + "\n\n" + asked);
        // The sink's RTP port comes from its reply and is reused in M4, the SETUP check and the
        // final UDP send.
        Matcher ports = Pattern.compile("wfd_client_rtp_ports: RTP/AVP/UDP;unicast (\\d+) 0 mode=play\r\n").matcher(r);
        assertTrue(r, r.contains("CSeq: 2\n") && r.contains("Content-Type: text/parameters\n") && ports.find()
                && r.contains("wfd_video_formats: 78 00 01 01 00008000 ") && r.contains("wfd_audio_codecs: LPCM 00000001 00")
                && r.contains("wfd_content_protection: none\r\n"));
        int rtp = Integer.parseInt(ports.group(1));

        // M4 sets the formats and echoes the sink's RTP port.
        String m4 = "wfd_video_formats: 00 00 01 01 00000001 00000000 00000000 00 0000 0000 00 none none\n"
                + "wfd_client_rtp_ports: RTP/AVP/UDP;unicast " + rtp + " 0 mode=play\n";
        r = source.request("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\nCSeq: 3\nContent-Type: text/parameters\n"
                + "Content-Length: " + m4.replace("\n", "\r\n").length() + "\n\n" + m4);
        assertTrue(r, r.startsWith("RTSP/1.0 200 OK\n") && r.contains("CSeq: 3\n"));
        // M5, trigger SETUP: a 27-byte body, 25 characters plus CR LF. The sink answers it, then
        // sends its own SETUP with client_port set to the RTP port.
        r = source.request("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\nCSeq: 4\nContent-Type: text/parameters\n"
                + "Content-Length: 27\n\nwfd_trigger_method: SETUP\n");
        assertTrue(r, r.startsWith("RTSP/1.0 200 OK\n") && r.contains("CSeq: 4\n"));
        r = source.read();
        assertTrue(r, r.startsWith("SETUP rtsp://127.0.0.1/wfd1.0/streamid=0 RTSP/1.0\n") && r.contains("client_port=" + rtp + "\n"));
        // The source's reply gives session 6B8B4567 and server_port 5000; the sink's PLAY and
        // later TEARDOWN must repeat that session id.
        source.send("RTSP/1.0 200 OK\nCSeq: 2\nSession: 6B8B4567;timeout=30\n"
                + "Transport: RTP/AVP/UDP;unicast;client_port=" + rtp + ";server_port=5000\n\n");
        r = source.read();
        assertTrue(r, r.startsWith("PLAY rtsp://127.0.0.1/wfd1.0/streamid=0 RTSP/1.0\n") && r.contains("Session: 6B8B4567\n"));
        source.send("RTSP/1.0 200 OK\nCSeq: 3\nSession: 6B8B4567\nRange: npt=now-\n\n");

        // the player (rtsp_transport=tcp) reads the relay while the source streams
        assertTrue(player.request("OPTIONS rtsp://localhost:8236 RTSP/1.0\nCSeq: 1\n\n").startsWith("RTSP/1.0 200 OK\n"));
        // The relay describes payload type 33 as MP2T, the type the UDP packet below carries in
        // its second byte.
        assertTrue(player.request("DESCRIBE rtsp://localhost:8236 RTSP/1.0\nCSeq: 2\n\n").contains("a=rtpmap:33 MP2T/90000"));
        assertTrue(player.request("SETUP rtsp://localhost:8236/trackID=1 RTSP/1.0\nCSeq: 3\n"
                + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\n\n").startsWith("RTSP/1.0 200 OK\n"));
        assertTrue(player.request("PLAY rtsp://localhost:8236 RTSP/1.0\nCSeq: 4\n\n").startsWith("RTSP/1.0 200 OK\n"));
        // A 200-byte RTP packet sent by UDP to the sink's RTP port must come out of the relay's
        // TCP stream byte for byte.
        byte[] ts = new byte[200];
        ts[0] = (byte) 0x80;
        ts[1] = 33;
        ts[12] = 0x47;
        udp.send(new DatagramPacket(ts, ts.length, InetAddress.getByName("127.0.0.1"), rtp));
        assertArrayEquals(ts, player.frame());
    }

    private void broadcast(Intent intent) {
        // The idle runs receivers registered on the main looper before the test goes on.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 30 times with 100 ms sleeps, about 3 s, then asserts once more so a late
        // true still passes.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private static Object field(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void aSourceClosingInTheMiddleOfAMessageIsReportedAsTheEndOfTheControlStream() throws Exception {
        // Each string stops before its message is complete: three request lines without the blank
        // line that ends the headers, and a response without its end.
        String[] cut = {"OPTIONS * RTSP/1.0\n", "GET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\n",
                "SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\n", "RTSP/1.0 200 OK\nCSeq: 1\n"};
        try (ServerSocket listen = listenAsSource()) {
            for (String m : cut) {
                CountDownLatch lost = new CountDownLatch(1);
                // Each round uses a fresh sink service; the source closes right after sending the
                // partial message.
                try (RtspPeer source = new RtspPeer(dial(listen, lost))) {
                    source.send(m);
                }
                assertTrue(m, lost.await(3, TimeUnit.SECONDS));
                // The sinks are destroyed before the next round, so each dial comes from a new
                // service.
                stopSinks();
            }
        }
    }

    @Test
    public void pauseAndTeardownFromTheSourceCarryTheStreamUrlAndTheSinkClosesTheControlLink() throws Exception {
        try (ServerSocket listen = listenAsSource(); Socket s = dial(listen, new CountDownLatch(1))) {
            RtspPeer source = new RtspPeer(s);
            String r = source.request("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\nCSeq: 2\n"
                    + "Content-Type: text/parameters\nContent-Length: 27\n\nwfd_trigger_method: PAUSE\n");
            // A 27-byte body: the PAUSE trigger line plus CR LF.
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\n") && r.contains("CSeq: 2\n"));
            // the PAUSE comes while the sink still reads the control link and waits for RTP
            s.setSoTimeout(3000);
            r = source.read();
            // The sink's PAUSE names the stream URL, as its TEARDOWN does.
            assertTrue(r, r.startsWith("PAUSE rtsp://127.0.0.1/wfd1.0/streamid=0 RTSP/1.0\n"));
            r = source.request("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\nCSeq: 3\n"
                    + "Content-Type: text/parameters\nContent-Length: 30\n\nwfd_trigger_method: TEARDOWN\n");
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\n") && r.contains("CSeq: 3\n"));
            r = source.read();
            assertTrue(r, r.startsWith("TEARDOWN "));
            // The test's RtspPeer returns a lone newline when the sink has closed the control
            // connection.
            assertEquals("the sink closes the control connection", "\n", source.read());
        }
    }

    @Test
    public void stoppingAfterTheSourceResetTheControlLinkFreesTheRtpPort() throws Exception {
        try (ServerSocket listen = listenAsSource()) {
            CountDownLatch lost = new CountDownLatch(1);
            Socket s = dial(listen, lost);
            // 22 bytes: the 20-character parameter name plus CR LF.
            String r = new RtspPeer(s).request("GET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\nCSeq: 2\n"
                    + "Content-Type: text/parameters\nContent-Length: 22\n\nwfd_client_rtp_ports\n");
            Matcher port = Pattern.compile("wfd_client_rtp_ports: RTP/AVP/UDP;unicast (\\d+) 0").matcher(r);
            assertTrue(r, port.find());
            // Linger on with a zero timeout makes close reset the connection instead of ending it
            // normally.
            s.setSoLinger(true, 0);
            s.close();
            assertTrue(lost.await(3, TimeUnit.SECONDS));
            // the service stops; TEARDOWN can't be written on the reset link
            stopSinks();
            waitFor(() -> {
                // Binding the same UDP port succeeds only once the sink has closed its RTP socket.
                try (DatagramSocket rtp = new DatagramSocket(Integer.parseInt(port.group(1)))) {
                    return true;
                } catch (SocketException e) {
                    return false;
                }
            });
        }
    }

    private static ServerSocket listenAsSource() throws IOException {
        ServerSocket listen = new ServerSocket();
        // reuseAddress lets each test bind 7236 right after the previous one closed it; accept
        // gives up after 5 s.
        listen.setReuseAddress(true);
        listen.bind(new InetSocketAddress("127.0.0.1", 7236));
        listen.setSoTimeout(5000);
        return listen;
    }

    /** A sink service that, as P2P client, dials the source's listen socket; lost hears the end of the control stream. */
    private Socket dial(ServerSocket listen, CountDownLatch lost) throws Exception {
        // Order matters: the service and connection info come first, the group broadcast makes the
        // sink dial, and the callback is registered once the control connection exists.
        ServiceController<WFDSinkService> c = sinkAsClient();
        joinGroup();
        Socket s = listen.accept();
        onLost(c, lost);
        return s;
    }

    /** A sink service with P2P on, told that the group it is about to join is owned by 127.0.0.1. */
    private ServiceController<WFDSinkService> sinkAsClient() throws Exception {
        ServiceController<WFDSinkService> c = Robolectric.buildService(WFDSinkService.class).create();
        // Listed so tearDown or stopSinks destroys it.
        host.services.add(c);
        // The same P2P-on broadcast as in the first test.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        ((ShadowWifiP2pManager) Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE))).setConnectionInfo(P2p.channel, info);
        return c;
    }

    /** The phone's group forms: the sink, as client, dials the group owner's RTSP port. */
    private void joinGroup() {
        WifiP2pGroup group = new WifiP2pGroup();
        WifiP2pDevice phone = new WifiP2pDevice();
        phone.deviceAddress = "02:1a:2b:3c:4d:5e";
        // The phone owns the group and the sink is not group owner, so the sink takes the client
        // path.
        group.setOwner(phone);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
    }

    /** Registers a callback, as the player screen does; lost hears the end of the control stream. */
    private static void onLost(ServiceController<WFDSinkService> c, CountDownLatch lost) throws Exception {
        // The callback goes through the service's AIDL binder as a client's would; only
        // notifyConnection(false) counts down lost.
        ICommonInterface.Stub.asInterface(c.get().onBind(new Intent())).registerCallback(new ICallBack.Stub() {
            @Override public void onStateChanged(int state, boolean isAlertShow) { }
            @Override public boolean onActivityViewStatus() { return false; }
            @Override public void notifyConnection(boolean up) {
                if (!up) lost.countDown();
            }
            @Override public void notifyConnectionRefused(int code) { }
        });
    }

    private void stopSinks() {
        // Cleared after destroying, so tearDown does not destroy them again.
        for (ServiceController<?> c : host.services) c.destroy();
        host.services.clear();
    }
}
