/*
 * Drives the AirPlay service end to end under Robolectric, with the test calling the RaopServer
 * engine's receive callbacks as a sender would. One test starts the app through StartActivity and
 * checks the mDNS adverts with a jmDNS browser on loopback. The others start AirplayMainService
 * directly through startService, which also routes binds to the running instance. The mirroring
 * test feeds H.264 and audio packets and closes the screen through each teardown purpose, and the
 * URL test drives AirplayPlayerActivity over a shadowed MediaPlayer. svc and browser record what a
 * test left running for tearDown, and unbinds counts screen unbinds across one test.
 */
package com.sylavik.miracast.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.apple.dnssd.DNSSD;
import com.sylavik.AppHost;
import com.sylavik.TestApp;
import com.sylavik.common.httpserver.HttpServerProxy;
import com.sylavik.metotv.activity.MainActivity;
import com.sylavik.metotv.activity.StartActivity;
import com.sylavik.metotv.util.WifiManager;
import com.sylavik.miracast.R;
import com.sylavik.miracast.data.DataList;
import com.sylavik.miracast.data.DataViewFactory;
import com.sylavik.miracast.server.RaopServer;
import com.sylavik.miracast.ui.APlayerActivity;
import com.sylavik.miracast.ui.AirplayPlayerActivity;
import com.sylavik.miracast.utils.H264SpsParserTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;

/** AirPlay: the service and its adverts, mirroring into APlayerActivity, URL playback. The test plays the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirplayTest {
    private final AppHost host = new AppHost();
    private JmDNS browser;
    private AirplayMainService svc;
    private RaopServer engine;
    /**
     * Running count of the mirroring screen's unbinds within one test; closes increments it before
     * each check, because the shadow application keeps every unbound connection listed, so each
     * close must find exactly one more.
     */
    private int unbinds;

    @Before
    public void setUp() throws Exception {
        // Both the DNS-SD responder and the app's local address are pinned to loopback, so the
        // adverts go out where the test's browser listens.
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        DNSSD.setBindAddress(lo);
        WifiManager.setLocalIPAddress(lo);
    }

    @After
    public void tearDown() throws Exception {
        // Undoes process-wide settings: startService sets robolectric.bindRealServices to false
        // and the port-zero test sets raop.port, and both would otherwise carry into the next test
        // in the same JVM.
        System.setProperty("robolectric.bindRealServices", "true");
        System.clearProperty("raop.port");
        HttpServerProxy.stopLocalWebServer();
        // svc is null when no service was started or when the first test already stopped it, so
        // the service is stopped at most once.
        if (svc != null) host.app().stopService(new Intent(host.app(), AirplayMainService.class));
        host.serve();
        // The browser exists only in the test that called browse.
        if (browser != null) browser.close();
    }

    @Test
    public void mainActivityStartsServiceThatAdvertisesUntilStopped() throws Exception {
        // The browser is set up before the app starts, so adverts announced during start-up are
        // caught.
        Map<String, ServiceInfo> seen = browse();
        // commit, unlike apply, has written the preference before the activity is launched.
        host.app().getSharedPreferences("StartActivity", 0).edit().putInt("detected_device", 1).commit();
        host.start(new Intent(host.app(), StartActivity.class).putExtra("room_no", "101")
                .putExtra("phone_ip", "127.0.0.1").putExtra("mobile_type", "ios").putExtra("airplay_enable", "1")
                .putExtra("airplay_scale", "720").putExtra("airplay_fps", "60").putExtra("mac", "aa:bb:cc:11:22:33"));
        // The service only comes up at the end of the app's own start-up path, hence the longer 8
        // s wait.
        waitFor(() -> host.service(AirplayMainService.class) != null, 8000);
        assertNotNull(host.find(MainActivity.class));
        svc = host.service(AirplayMainService.class);
        // The airplay_scale and airplay_fps extras reach the service fields as strings, and
        // phone_ip becomes localIp.
        assertEquals("720", get(svc, "mscale"));
        assertEquals("60", get(svc, "mfps"));
        assertEquals("127.0.0.1", get(svc, "localIp"));
        assertEquals(99, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals(AirplayMainService.TAG, shadowOf(svc).getLastForegroundNotification().getChannelId());

        // Keys have the form type plus "/" plus instance name, as browse builds them. The mac
        // extra aa:bb:cc:11:22:33 appears uppercased without colons as the RAOP name prefix
        // AABBCC112233@, and uppercased with colons as the deviceid TXT value.
        String name = DataViewFactory.INSTANCE.getDeviceName() + "-airplay";
        String airplayKey = "_airplay._tcp.local./" + name, raopKey = "_raop._tcp.local./AABBCC112233@" + name;
        waitFor(() -> seen.containsKey(airplayKey) && seen.containsKey(raopKey), 15000);
        ServiceInfo airplay = seen.get(airplayKey);
        // The AirPlay advert uses the fixed port 35097, while the RAOP port is whatever the engine
        // bound, so it is compared with engine.getPort().
        assertEquals(35097, airplay.getPort());
        assertEquals("AA:BB:CC:11:22:33", airplay.getPropertyString("deviceid"));
        assertEquals("0x5A7FFFF7,0x1E", airplay.getPropertyString("features"));
        ServiceInfo raop = seen.get(raopKey);
        engine = (RaopServer) get(svc, "raopServer");
        assertEquals(engine.getPort(), raop.getPort());
        assertEquals("44100", raop.getPropertyString("sr"));
        assertEquals("AppleTV2,1", raop.getPropertyString("am"));

        host.app().stopService(new Intent(host.app(), AirplayMainService.class));
        host.serve();
        svc = null;
        // Withdrawn services leave seen only through serviceRemoved; the forced sweep lets jmDNS
        // report them within the 15 s limit.
        waitFor(() -> {
            ((JmDNSImpl) browser).cleanCache(); // drop withdrawn records now, not at the next 10 s sweep
            return !seen.containsKey(airplayKey) && !seen.containsKey(raopKey);
        }, 15000);
        // Both engine ports read 0 once the service has stopped the engine; the port-zero test
        // relies on the same sign.
        assertEquals(0, engine.getPort());
        assertEquals(0, engine.airplay_getPort());
    }

    @Test
    public void enginePortZeroShowsErrorAndStops() throws Exception {
        // Set before startService, so the service finds 0 as the RAOP port when it starts.
        System.setProperty("raop.port", "0");
        startService();
        assertEquals("Error Code[1]", ShadowToast.getTextOfLatestToast());
        // stopServer withdraws the AirPlay advert, then stops the engine; RAOP is never advertised
        waitFor(() -> engine.airplay_getPort() == 0, 5000);
        // Two levels of reflection: the service's dnsNotifyServer, then its RAOP registration,
        // which stays null.
        assertNull(get(get(svc, "dnsNotifyServer"), "mRaopRegister"));
    }

    @Test
    public void mirroringDecodesAndPlaysUntilSenderShutsDown() throws Exception {
        List<MediaFormat> configured = new CopyOnWriteArrayList<>();
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        // Registers a fake AVC decoder with 64 KiB input and output buffers; it passes each input
        // buffer through unchanged and records it, so decoded holds exactly what the app queued.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] b = new byte[in.remaining()];
                        in.get(b);
                        decoded.add(b);
                        out.put(b);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int f) {
                        // The format is copied before the next line changes it, so configured
                        // keeps what the app asked for, with the size and csd buffers checked
                        // later.
                        configured.add(new MediaFormat(format));
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, 21); // as a device decoder reports
                    }
                }));
        startService();

        // SPS_1080 followed by 10 more bytes (20 hex digits). The asserts below expect csd-0 to
        // hold all but those last 10 bytes and csd-1 to hold exactly them.
        byte[] spsPps = H264SpsParserTest.bytes(H264SpsParserTest.SPS_1080 + "0000000168ebe3cb22c0");
        byte[] frame = H264SpsParserTest.bytes("0000000165888421");
        // a frame that comes before any SPS opens the screen and is dropped, as no decoder exists yet
        engine.onRecvVideoData(frame, 1, 0, 0);
        // The first SPS buffer opens APlayerActivity, whose service bind is handled in mirror.
        ActivityController<APlayerActivity> c = mirror(spsPps);
        APlayerActivity player = c.get();
        assertTrue("service reported the connection", player.getHasSurfaceViewCreated());
        // before any frame is shown there is nothing to wait for: audio far ahead plays at once
        engine.onRecvAudioData(new short[960], 60_000_000L);
        engine.onRecvAudioData(new short[960], 0);
        // Both packets, the far-ahead one included, must leave the queue within 3 s.
        waitFor(() -> DataList.INSTANCE.getAudioListBuffer().isEmpty(), 3000);
        // Frame and audio are queued before the surface exists; the wait after surfaceCreated then
        // needs both a decoded buffer and an empty audio queue.
        engine.onRecvVideoData(frame, 1, 0, 40000);
        engine.onRecvAudioData(new short[960], 0);
        surfaceCreated(player, R.id.surface_player);
        // the audio loop takes the packet for the AudioTrack (Robolectric's track drops 16-bit writes unseen)
        waitFor(() -> !decoded.isEmpty() && DataList.INSTANCE.getAudioListBuffer().isEmpty(), 5000);
        // the surface comes up again: the audio and both video loops carry on, none is added
        surfaceCreated(player, R.id.surface_player);
        // The Kotlin lazy delegate behind the screen's scope property is read by reflection;
        // getValue returns the scope, whose Job children are the running loops.
        CoroutineScope scope = (CoroutineScope) ((kotlin.Lazy<?>) get(player, "scope$delegate")).getValue();
        // Three children means the second surfaceCreated started no extra loop.
        assertEquals(3, SequencesKt.count(JobKt.getJob(scope.getCoroutineContext()).getChildren()));
        // The first configure call: 1920x1080 matches SPS_1080, and the csd split falls at the
        // 10-byte tail of spsPps.
        MediaFormat f = configured.get(0);
        assertEquals(1920, f.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1080, f.getInteger(MediaFormat.KEY_HEIGHT));
        assertArrayEquals(java.util.Arrays.copyOf(spsPps, spsPps.length - 10), array(f.getByteBuffer("csd-0")));
        assertArrayEquals(java.util.Arrays.copyOfRange(spsPps, spsPps.length - 10, spsPps.length),
                array(f.getByteBuffer("csd-1")));
        // The first decoded buffer is the frame sent after the SPS, not the earlier one that was
        // dropped.
        assertArrayEquals(frame, decoded.get(0));

        // 1: the sender closed the mirroring; the dialog shows as asked, then the screen closes
        engine.onRecvTeardownByClient(1);
        // closes returns the latest alert dialog, taken once the shutdown's immediate tasks have
        // run.
        AlertDialog dialog = closes(c);
        assertEquals("connection dropped", shadowOf(dialog).getTitle().toString());
        // 1 without the alert closes without a dialog
        c = mirror(spsPps);
        svc.shutdownByPurpose(1, false);
        // The latest dialog is still the one from the previous close, so this shutdown created no
        // new dialog.
        assertEquals(dialog, closes(c));
        // 2 with no URL player: the network-error dialog
        c = mirror(spsPps);
        engine.onRecvTeardownByClient(2);
        assertEquals("Network abnormality", shadowOf(closes(c)).getTitle().toString());
    }

    @Test
    public void urlPlaybackFollowsTheSender() throws Exception {
        // The URL is never fetched: ShadowMediaPlayer serves it from the media info registered
        // below.
        String url = "http://127.0.0.1:7001/movie.mp4";
        // MediaInfo(60000, 0): a 60 s duration and no preparation delay, so prepare completes at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected; the last one belongs to the newest
        // screen.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        startService();
        // isAirplayFinish reads 1 while no URL plays and 0 while one does.
        assertEquals(1, engine.isAirplayFinish());

        AirplayPlayerActivity activity = play(url);
        assertEquals(0, engine.isAirplayFinish());
        MediaPlayer mp = players.get(players.size() - 1);
        assertTrue(mp.isPlaying());
        assertEquals(60000, engine.getAirplayDuration());
        long pos = engine.getAirplayPos();
        // play passes 0.5, so the start is half of 60000 ms, 30000; the 2 s margin covers playback
        // during the pumps.
        assertTrue("starts at the given fraction: " + pos, pos >= 30000 && pos < 32000);

        // Rate 0 pauses and rate 1 resumes, each given 100 ms of pumping to reach the player.
        engine.onRecvAirplayRate(0);
        host.pump(100);
        assertFalse(mp.isPlaying());
        engine.onRecvAirplayRate(1);
        host.pump(100);
        assertTrue(mp.isPlaying());
        engine.onRecvAirplaySeek(5000L);
        // The target is 5000 ms; up to 2 s of playback during the 600 ms pump is allowed.
        host.pump(600);
        pos = engine.getAirplayPos();
        assertTrue("seeked: " + pos, pos >= 5000 && pos < 7000);
        // 2 while the URL plays: only the hint
        engine.onRecvTeardownByClient(2);
        host.pump(100);
        assertEquals("The screen mirroring connection was lost", ShadowToast.getTextOfLatestToast());
        // The URL screen stays open after purpose 2.
        assertNotNull(host.find(AirplayPlayerActivity.class));

        engine.onRecvAirplayStop();
        host.pump(100);
        assertTrue(activity.isDestroyed());
        // The stop sets finish back to 1 and the duration to 0.
        assertEquals(1, engine.isAirplayFinish());
        assertEquals(0, engine.getAirplayDuration());

        // a new URL while the stopped screen is still closing: the new screen keeps obeying the sender
        play(url);
        engine.onRecvAirplayStop();
        // idle(0) runs only tasks already due, so the old screen's later steps are still pending
        // when the new URL arrives.
        idle(0);
        activity = play(url);
        host.pump(100);
        assertEquals("the old screen's end leaves the new one playing", 0, engine.isAirplayFinish());
        engine.onRecvAirplayStop();
        host.pump(100);
        assertTrue(activity.isDestroyed());

        // 3: the sender tears the session down
        activity = play(url);
        engine.onRecvTeardownByClient(3);
        host.pump(100);
        assertTrue(activity.isDestroyed());
    }

    private void startService() throws Exception {
        // a bind must reach the started service, as on a device (real binds would make a second instance)
        System.setProperty("robolectric.bindRealServices", "false");
        Intent start = new Intent(host.app(), AirplayMainService.class)
                .putExtra("scale", "1080").putExtra("fps", "30").putExtra("local_ip", "127.0.0.1");
        // The service instance is looked up only after host.serve, once the start has been
        // handled.
        host.app().startService(start);
        host.serve();
        svc = host.service(AirplayMainService.class);
        // engine is the service's private RaopServer, whose receive methods the tests call in the
        // sender's place.
        engine = (RaopServer) get(svc, "raopServer");
        Intent bind = new Intent(host.app(), AirplayMainService.class);
        // From here any bindService for this intent connects to svc's binder, so the screen binds
        // to the running service instead of a new one.
        shadowOf(host.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(host.app(), AirplayMainService.class), svc.onBind(bind));
    }

    /**
     * The engine's first video packet opens the mirroring screen, which binds and is told of the connection. The host
     * part is done here: Robolectric lists a bind among started services, which AppHost would start again.
     */
    private ActivityController<APlayerActivity> mirror(byte[] spsPps) {
        // The SPS buffer starts the screen; its launch intent is then built with setup, which runs
        // create, start and resume.
        engine.onRecvVideoData(spsPps, 0, 0, 0);
        ActivityController<APlayerActivity> c = Robolectric.buildActivity(APlayerActivity.class,
                shadowOf(host.app()).getNextStartedActivity()).setup();
        assertEquals(AirplayMainService.class.getName(),
                shadowOf(host.app()).getNextStartedService().getComponent().getClassName());
        // One second of main-looper time for the bind and the service's connection report to reach
        // the screen.
        idle(1000);
        return c;
    }

    /** Waits for the screen to close (3 s after the shutdown); the host delivers the unbind. */
    private AlertDialog closes(ActivityController<APlayerActivity> c) {
        // Runs the shutdown's immediate main-looper work, which shows the dialog but does not yet
        // finish the screen.
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(c.get().isFinishing());
        // the app's own template update unbinds whenever its task ends; count the screen's unbinds
        assertEquals(++unbinds, shadowOf(host.app()).getUnboundServiceConnections().stream()
                .filter(s -> s.getClass().getName().startsWith(APlayerActivity.class.getName())).count());
        // Binds go to svc directly, so the unbind has to be delivered to the service by hand.
        svc.onUnbind(new Intent(host.app(), AirplayMainService.class));
        // The 3 s delay after the shutdown is what finishes the screen; before it isFinishing was
        // false.
        idle(3000);
        assertTrue(c.get().isFinishing());
        // Destroying the screen dismisses its dialog, as the last assertion checks.
        c.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    private AirplayPlayerActivity play(String url) {
        // 0.5 is the start position as a fraction of the duration.
        engine.onRecvAirplayUrl(url, 0.5);
        host.serve();
        AirplayPlayerActivity activity = host.find(AirplayPlayerActivity.class);
        assertNotNull(activity);
        // Brings up the player surface, then pumps 600 ms, after which the tests expect the
        // MediaPlayer to be playing.
        surfaceCreated(activity, R.id.surface_player);
        host.pump(600);
        return activity;
    }

    /** The system's part: the surface of the screen's SurfaceView comes up. */
    private static void surfaceCreated(Activity a, int id) {
        SurfaceView view = a.findViewById(id);
        SurfaceHolder holder = view.getHolder();
        // The callback list is copied first, so a callback that registers or removes another
        // cannot disturb the loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(holder);
        }
    }

    private Map<String, ServiceInfo> browse() throws Exception {
        // Multicast must be on for the loopback interface or jmDNS cannot see the app's adverts;
        // the test fails early with the needed command otherwise.
        assertTrue("mDNS on loopback needs: ip link set lo multicast on",
                NetworkInterface.getByName("lo").supportsMulticast());
        Map<String, ServiceInfo> seen = new ConcurrentHashMap<>();
        browser = JmDNS.create(InetAddress.getByName("127.0.0.1"), "browser");
        ServiceListener l = new ServiceListener() {
            public void serviceAdded(ServiceEvent e) {
                // An added service carries no details yet; asking for them leads to
                // serviceResolved.
                e.getDNS().requestServiceInfo(e.getType(), e.getName());
            }

            public void serviceRemoved(ServiceEvent e) {
                // Keys are type plus "/" plus name, e.g. _airplay._tcp.local./ followed by the
                // device name and -airplay, the form the first test looks up.
                seen.remove(e.getType() + "/" + e.getName());
            }

            public void serviceResolved(ServiceEvent e) {
                // jmdns may resolve before the TXT record arrives, then again with it
                if (e.getInfo().getPropertyNames().hasMoreElements()) seen.put(e.getType() + "/" + e.getName(), e.getInfo());
            }
        };
        browser.addServiceListener("_airplay._tcp.local.", l);
        browser.addServiceListener("_raop._tcp.local.", l);
        return seen;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs each task that becomes due; 0
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        // Wall-clock deadline: each round checks the condition, fails once the time is up, then
        // gives host.pump 100 ms, so the wait overshoots ms by at most about one round.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.pump(100);
        }
    }

    private static byte[] array(ByteBuffer b) {
        byte[] a = new byte[b.remaining()];
        // duplicate reads through its own position, so the MediaFormat's csd buffer is left as it
        // was.
        b.duplicate().get(a);
        return a;
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there, not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
