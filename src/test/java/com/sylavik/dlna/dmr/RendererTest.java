/*
 * Drives the DLNA media renderer through the AVTransport service implementation of the device it
 * builds, as a control point's actions would, and checks which screen opens, what its intent
 * carries and the transport state. AppHost runs the activities the renderer starts, and serve()
 * lets queued work run, so each action is followed by serve() before top() or find() is read.
 * ShadowMediaPlayer gets media info or an exception per URL, so each playback outcome is fixed in
 * advance. Other tests cover refusals with UPnP error codes, URL rewriting through the TV gateway,
 * a title from a URL, and publishing and releasing the device with the main screen.
 */
package com.sylavik.dlna.dmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sylavik.AppHost;
import com.sylavik.TestApp;
import com.sylavik.common.httpserver.HttpServerProxy;
import com.sylavik.metotv.R;
import com.sylavik.metotv.RenderApplication;
import com.sylavik.metotv.activity.MainActivity;
import com.sylavik.metotv.activity.StartActivity;
import com.sylavik.metotv.center.DlnaMediaModelFactory;
import com.sylavik.metotv.center.DlnaMediaModelUriFactory;
import com.sylavik.metotv.image.ImageActivity;
import com.sylavik.metotv.music.MusicActivity;
import com.sylavik.metotv.util.DlnaUtils;
import com.sylavik.metotv.util.WifiManager;
import com.sylavik.metotv.video.VideoActivity;
import com.sylavik.miracast.ui.APlayerActivity;
import com.sylavik.miracast.ui.AirplayPlayerActivity;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.avtransport.AVTransportException;
import org.fourthline.cling.support.model.PlayMode;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The DLNA renderer driven as the UPnP stack drives it: through the AVTransport service of the published device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RendererTest {
    /**
     * Nothing is fetched from this URL: setUp registers media info for it with ShadowMediaPlayer.
     */
    private static final String VIDEO = "http://127.0.0.1:9/movie.mp4";
    private final AppHost host = new AppHost();
    /**
     * Instance id 0 is the one accepted; the refusal test shows that id 7 gets 718.
     */
    private final UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
    private AVTransportService avt;

    @Before
    public void setUp() {
        // Builds a renderer device and keeps its first service's implementation, the AVTransport
        // service the tests call.
        avt = avtOf(new MetoMediaRenderer(2, host.app(), "101-MetoTV-DLNA", "uuid-test").getDevice());
        // Duration of 120000 ms, which getMediaInfo reports as 0:02:00, and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(120_000, 0));
    }

    @After
    public void tearDown() {
        // Stops the local web server the gateway test starts; it runs after every test.
        HttpServerProxy.stopLocalWebServer();
    }

    private static AVTransportService avtOf(LocalDevice device) {
        // Takes the first service of the device as the AVTransport service; the cast fails if
        // another comes first.
        return (AVTransportService) device.getServices()[0].getImplementation();
    }

    /**
     * Minimal DIDL-Lite item carrying the title and the upnp class, which decides between the
     * video, music and image screens.
     */
    private static String meta(String cls, String title) {
        return "<DIDL-Lite><item><dc:title>" + title + "</dc:title><upnp:class>object.item." + cls
                + "</upnp:class></item></DIDL-Lite>";
    }

    /** SetAVTransportURI + Play as a control point sends them; returns the screen that opened. */
    private Activity push(String url, String cls, String title) throws Exception {
        avt.setAVTransportURI(id, url, meta(cls, title));
        avt.play(id, "1");
        // Runs queued work so the started activity exists before top() is read.
        host.serve();
        return host.top();
    }

    private static String url(Activity a) {
        // Reads back the media model the renderer put into the screen's intent, giving the URL the
        // screen plays after any rewrite.
        return DlnaMediaModelFactory.createFromIntent(a.getIntent()).getUrl();
    }

    private static Object player(Activity a) throws Exception {
        // Reads VideoActivity's private player field by reflection to see which player class was
        // chosen.
        java.lang.reflect.Field f = VideoActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        return f.get(a);
    }

    /**
     * Passes only if run() throws an AVTransportException with the given code; fail() raises an
     * AssertionError, which is not an Exception and so is not caught, and any other exception type
     * fails on the cast.
     */
    private static void assertRefused(int code, ThrowingRunnable r) {
        try {
            r.run();
            fail("accepted, expected error " + code);
        } catch (Exception e) {
            assertEquals(e.toString(), code, ((AVTransportException) e).getErrorCode());
        }
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable does not allow.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void pushedMediaOpensItsScreen() throws Exception {
        RenderApplication app = RenderApplication.getAppInstance();
        // The title is sent as numeric character references, and the screen shows them decoded.
        Activity video = push(VIDEO, "videoItem", "&#20013;&#25991; Film");
        assertTrue(video instanceof VideoActivity);
        assertEquals(VIDEO, url(video));
        assertEquals("中文 Film", ((TextView) video.findViewById(R.id.dlna_title)).getText().toString());
        // Without the ijk switch the AndroidMediaPlayer wrapper is used.
        assertSame(tv.danmaku.ijk.media.player.AndroidMediaPlayer.class, player(video).getClass());

        app.setDlna_enableijkplayer(true);
        video = push(VIDEO, "videoItem", "IJK");
        // After a second push only one activity is left: the old video screen was replaced.
        assertEquals("a new item replaces the old screen", 1, host.activities.size());
        assertSame(tv.danmaku.ijk.media.player.IjkMediaPlayer.class, player(video).getClass());
        assertEquals(TransportState.PLAYING, avt.getTransportInfo(id).getCurrentTransportState());

        app.setDlna_enableijkplayer(false);
        String bad = "http://127.0.0.1:9/broken.mp4";
        // Registers a failing data source so preparing this URL throws; the screen then shows a
        // dialog and the state goes to STOPPED.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unsupported"));
        push(bad, "videoItem", "Broken");
        assertNotNull("message 9 shows the player warning", ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(TransportState.STOPPED, avt.getTransportInfo(id).getCurrentTransportState());

        // audioItem opens the music screen, and imageItem.photo below opens the image screen.
        Activity music = push("http://127.0.0.1:9/song.mp3", "audioItem", "Song");
        assertTrue(music instanceof MusicActivity);
        assertEquals("http://127.0.0.1:9/song.mp3", url(music));
        // A real 4x4 PNG in the cache dir, so the image screen has a file to decode into a
        // drawable.
        File pic = new File(host.app().getCacheDir(), "pic.png");
        try (FileOutputStream o = new FileOutputStream(pic)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Activity image = push("file://" + pic, "imageItem.photo", "Pic");
        assertTrue(image instanceof ImageActivity);
        assertNotNull(((ImageView) image.findViewById(R.id.dlna_image)).getDrawable());
    }

    @Test
    public void transportControlsReachTheScreen() throws Exception {
        VideoActivity video = (VideoActivity) push(VIDEO, "videoItem", "Film");
        assertEquals(TransportState.PLAYING, avt.getTransportInfo(id).getCurrentTransportState());
        assertEquals(VIDEO, avt.getMediaInfo(id).getCurrentURI());
        // The 120000 ms from setUp, written as H:MM:SS.
        assertEquals("0:02:00", avt.getMediaInfo(id).getMediaDuration());
        assertArrayEquals(new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek},
                avt.getCurrentTransportActions(id));
        assertArrayEquals(new StorageMedium[]{StorageMedium.NETWORK}, avt.getDeviceCapabilities(id).getPlayMedia());
        assertEquals(PlayMode.NORMAL, avt.getTransportSettings(id).getPlayMode());

        avt.pause(id);
        host.serve();
        assertEquals(TransportState.PAUSED_PLAYBACK, avt.getTransportInfo(id).getCurrentTransportState());
        // A REL_TIME seek to 65 s; the position then reports that relative time and the same track
        // URI.
        avt.seek(id, "REL_TIME", "0:01:05");
        host.serve();
        assertEquals("0:01:05", avt.getPositionInfo(id).getRelTime());
        assertEquals(VIDEO, avt.getPositionInfo(id).getTrackURI());
        avt.play(id, "1");
        host.serve();
        assertEquals(TransportState.PLAYING, avt.getTransportInfo(id).getCurrentTransportState());
        // Play after pause keeps the same activity instead of opening a new one.
        assertSame("play resumes the open screen", video, host.top());

        // Stop closes the video screen and sets the state to STOPPED.
        avt.stop(id);
        host.serve();
        assertNull(host.find(VideoActivity.class));
        assertEquals(TransportState.STOPPED, avt.getTransportInfo(id).getCurrentTransportState());
    }

    @Test
    public void refusals() throws Exception {
        // 402 for a string that is not a URL and for an ftp URL, 718 for an unknown instance id,
        // 710 for the TRACK_NR seek mode.
        assertRefused(402, () -> avt.setAVTransportURI(id, "not a url", meta("videoItem", "x")));
        assertRefused(402, () -> avt.setAVTransportURI(id, "ftp://127.0.0.1/a.mp4", meta("videoItem", "x")));
        assertRefused(718, () -> avt.play(new UnsignedIntegerFourBytes(7), "1"));
        assertRefused(710, () -> avt.seek(id, "TRACK_NR", "2"));

        // With an AirPlay screen open, a new URI closes it before the DLNA media is taken.
        host.start(new Intent(host.app(), AirplayPlayerActivity.class));
        assertNotNull(host.find(AirplayPlayerActivity.class));
        avt.setAVTransportURI(id, VIDEO, meta("videoItem", "x"));
        host.serve();
        assertNull("AirPlay playback is stopped first", host.find(AirplayPlayerActivity.class));

        // (not through AppHost: it would start the service the player only binds, without its extras)
        Robolectric.buildActivity(APlayerActivity.class).setup();
        // While APlayerActivity runs, the renderer refuses new media with 604.
        assertRefused(604, () -> avt.setAVTransportURI(id, VIDEO, meta("videoItem", "x")));
    }

    @Test
    public void crossNetworkUrlGoesThroughTheTvGateway() throws Exception {
        // The phone's page visit records its own address (cookie) and the address the TV sees.
        int webPort;
        // A free port for the local web server, found by binding a socket and closing it.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            webPort = s.getLocalPort();
        }
        assertTrue(HttpServerProxy.startLocalWebServer(host.app(), "127.0.0.1", webPort, "en", null));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/meto/meto-connect.html")
                .openConnection();
        c.setRequestProperty("User-Agent", "iPhone");
        c.setRequestProperty("Cookie", "mobile_ip=192.168.5.20");
        assertEquals(200, c.getResponseCode());
        // tv_gate_ip in the StartActivity preferences is the gateway host that takes the place of
        // the phone's address.
        host.app().getSharedPreferences("StartActivity", 0).edit().putString("tv_gate_ip", "127.0.0.1").commit();

        // A URL on the phone's address is rewritten to the gateway host; scheme, port and path
        // stay the same.
        Activity video = push("http://192.168.5.20:8080/v.mp4", "videoItem", "Gw");
        assertEquals("http://127.0.0.1:8080/v.mp4", url(video));

        // Serves an HLS playlist whose one segment also points at the phone's address, on this
        // server's port.
        HttpServer gw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = gw.getAddress().getPort();
        byte[] list = ("#EXTM3U\n#EXTINF:10,\nhttp://192.168.5.20:" + port + "/s1.ts\n").getBytes(StandardCharsets.UTF_8);
        gw.createContext("/list.m3u8", x -> {
            x.sendResponseHeaders(200, list.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(list);
            }
        });
        gw.start();
        String file = host.app().getFilesDir() + "/m3u8file/tmp.m3u8";
        try {
            // For an m3u8 URL the playlist comes from the gateway host on the same port (this
            // server), is saved as m3u8file/tmp.m3u8 with its segment address rewritten, and the
            // screen gets a file URL to it.
            video = push("http://192.168.5.20:" + port + "/list.m3u8?k=1", "videoItem", "Hls");
            assertEquals("file://" + file, url(video));
            assertTrue(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)
                    .contains("\nhttp://127.0.0.1:" + port + "/s1.ts\n"));
            // A playlist address without a query is rewritten the same way.
            video = push("http://192.168.5.20:" + port + "/list.m3u8", "videoItem", "Hls2");
        } finally {
            gw.stop(0);
        }
        // Checks the query-less playlist, which was fetched while the server was still running.
        assertEquals("file://" + file, url(video));
    }

    /**
     * %25 is the escape for a percent sign, so one decode turns 100%25off.mp4 into 100%off.mp4,
     * and the title keeps that percent sign.
     */
    @Test
    public void modelFromAUrlTakesItsTitleFromTheDecodedFileName() {
        // No server answers: the title is the last path segment, decoded while it changes.
        assertEquals("100%off.mp4",
                DlnaMediaModelUriFactory.createFromMetaData("http://127.0.0.1:9/100%25off.mp4").getTitle());
    }

    @Test
    public void mainScreenPublishesTheRendererAndReleasesIt() throws Exception {
        // Sets the local address the renderer's UDN is built from.
        WifiManager.setLocalIPAddress(InetAddress.getByName("127.0.0.1"));
        host.start(new Intent(host.app(), StartActivity.class).putExtra("room_no", "101"));
        // Gives StartActivity 1.5 s to open MainActivity and publish the device.
        host.pump(1500);
        MainActivity main = host.find(MainActivity.class);
        assertNotNull(main);
        Registry registry = RenderApplication.upnpService.getRegistry();
        // Exactly one local device, whose friendly name starts with the room number 101 passed to
        // StartActivity.
        assertEquals(1, registry.getLocalDevices().size());
        LocalDevice device = registry.getLocalDevices().iterator().next();
        assertEquals("101-MetoTV-DLNA", device.getDetails().getFriendlyName());
        assertEquals(DlnaUtils.getDevUUID(main), device.getIdentity().getUdn().getIdentifierString());
        // The UDN ends with a suffix that contains the local address with its dots written as x.
        assertTrue(device.getIdentity().getUdn().getIdentifierString().endsWith("-127x0x0x1-17f000001"));
        assertTrue(device.getType().toString().contains("MediaRenderer"));

        // Finishing the main screen removes the device from the registry and makes the app exit
        // once, as counted by TestApp.
        main.finish();
        host.serve();
        assertTrue(main.isDestroyed());
        assertTrue("released with the main screen", registry.getLocalDevices().isEmpty());
        assertEquals(1, ((TestApp) host.app()).exits);
    }
}
