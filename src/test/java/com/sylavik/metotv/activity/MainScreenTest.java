/*
 * Drives MainActivity and StartActivity through AppHost and Robolectric controllers and checks the
 * main screen's jobs. These are launch with and without a room, launch extras that lay out texts
 * and the background, and the QR code and the page a phone opens from it. They also cover the
 * mirror service that fits the phone, and keys, broadcasts and template progress. The phone's side
 * is plain HttpURLConnection calls to the app's web server on loopback port 9543, and QR codes are
 * decoded with ZXing. until is the shared wait, stepping the app for up to 10 s. setUp and started
 * are also called by CloudApiReceiverTest.
 */
package com.sylavik.metotv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sylavik.AppHost;
import com.sylavik.HassApp;
import com.sylavik.TestApp;
import com.sylavik.common.httpserver.HttpServerProxy;
import com.sylavik.jar.utils.DisplayUtil;
import com.sylavik.metotv.GlobalProxy;
import com.sylavik.metotv.R;
import com.sylavik.metotv.RenderApplication;
import com.sylavik.metotv.center.DLNAConnectBrocastFactory;
import com.sylavik.metotv.center.DMSConnectBrocastFactory;
import com.sylavik.metotv.util.DlnaUtils;
import com.sylavik.metotv.util.WifiManager;
import com.sylavik.miracast.services.AirplayMainService;
import com.sylavik.miracast.services.WFDSinkService;
import com.sylavik.stub.CloudServerStub;
import com.sylavik.stub.TvGatewayStub;

import org.fourthline.cling.AuthenticationUtil;
import org.fourthline.cling.model.meta.LocalDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Issue 5: the main screen's jobs (launch modes, QR code, connect page, mirror start, keys, broadcasts). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    private final AppHost host = new AppHost();
    private TvGatewayStub gateway;
    private CloudServerStub cloud;

    /** Resets the app's statics (kept across the tests of one sandbox); serves on loopback. */
    @Before
    public void setUp() throws Exception {
        WifiManager.setLocalIPAddress(InetAddress.getByName("127.0.0.1"));
        // Both key times go back to 0, so key timing from an earlier test in the same sandbox,
        // such as a first BACK press, cannot carry into this one.
        for (String f : new String[]{"_lastKeyTime", "_lastBackKeyTime"}) {
            Field fl = MainActivity.class.getDeclaredField(f);
            fl.setAccessible(true);
            fl.setLong(null, 0);
        }
        // Each test starts with the template marked as not yet updated.
        MainActivity.mTplUpdated = false;
        // The static mParams map is emptied, so parameters an earlier test saved, such as a room,
        // are gone.
        Field p = HassApp.class.getDeclaredField("mParams");
        p.setAccessible(true);
        ((Map<?, ?>) p.get(null)).clear();
    }

    @After
    public void tearDown() {
        HttpServerProxy.stopLocalWebServer();
        if (gateway != null) gateway.stop();
        if (cloud != null) cloud.stop();
    }

    /**
     * Waits up to 10 s by System.nanoTime. With a host it pumps the app 50 ms at a time; without
     * one it sleeps 20 ms and moves the main looper clock on by 20 ms. The condition is evaluated
     * before every round and the assertion uses the last result, so it fails with what only when
     * the deadline passes with the condition still false. An interrupt just starts the next round.
     */
    public static void until(AppHost host, BooleanSupplier done, String what) {
        long end = System.nanoTime() + 10_000_000_000L;
        boolean ok;
        while (!(ok = done.getAsBoolean()) && System.nanoTime() < end) {
            if (host != null) {
                host.pump(50);
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    continue;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }
        assertTrue(what, ok);
    }

    /**
     * Copies the bitmap's ARGB pixels into one row-major int array, the form RGBLuminanceSource
     * takes, and has ZXing's QRCodeReader decode it; the reader throws if it finds no code.
     */
    static String qr(Bitmap bmp) throws Exception {
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
    }

    /**
     * Null when the view shows nothing or a drawable that is not a BitmapDrawable, which is how
     * callers tell that the QR code has not been set yet.
     */
    static Bitmap shown(ImageView v) {
        Drawable d = v.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * kv holds key, value pairs, each put on a StartActivity intent as a string extra; an odd
     * count indexes past the end of the array.
     */
    static Intent launch(AppHost host, String... kv) {
        Intent i = new Intent(host.app(), StartActivity.class);
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    /** Starts the app and waits for the QR code on the main screen. */
    public static MainActivity started(AppHost host, String... kv) {
        host.start(launch(host, kv));
        MainActivity main = host.find(MainActivity.class);
        until(host, () -> shown(main.findViewById(R.id.iv_rcode_check)) != null, "QR code shown");
        return main;
    }

    /** GET (or another method) from the phone's side; answers "code type cors body-length". */
    static String[] fetch(String path, String ua, String method) throws Exception {
        // 9543 is the port the app's web server listens on in these tests, the same one the QR
        // URLs name.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9543" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", ua);
        int code = c.getResponseCode();
        byte[] body = new byte[0];
        // For codes of 400 and up the body is read from the error stream, which may be null,
        // leaving the body empty.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) body = in.readAllBytes();
        }
        // ISO-8859-1 maps each byte to one char, so a binary body compares byte for byte with an
        // asset read the same way.
        return new String[]{String.valueOf(code), c.getContentType(), c.getHeaderField("Access-Control-Allow-Origin"),
                new String(body, "ISO-8859-1")};
    }

    static Intent nextService(Class<?> cls) {
        return next(true, cls);
    }

    /** Takes started (or stopped) service intents up to the first of the given class. */
    static Intent next(boolean started, Class<?> cls) {
        org.robolectric.shadows.ShadowApplication sa = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        Intent i;
        // Takes intents off the queue in order and throws away those of other classes, so a later
        // call never sees them; returns null once the queue runs out.
        while ((i = started ? sa.getNextStartedService() : sa.getNextStoppedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return host.app().getSharedPreferences("StartActivity", 0);
    }

    @Test
    public void plainLaunchWithoutRoomOpensSettingsAndStartsNothing() throws Exception {
        // MainActivity is built directly, with no room saved.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(host.app(), MainActivity.class)).setup();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(host.app()).getNextStartedActivity().getComponent().getClassName());
        // The toast can come after setup returns, so the looper is stepped until it appears.
        String hint = host.app().getString(R.string.check_setting);
        until(null, () -> hint.equals(ShadowToast.getTextOfLatestToast()), "toast check_setting");
        // loadData stopped before resetDeviceInfo and the web server: no device UUID stored.
        assertEquals(GlobalProxy.getDefaultDeviceName(host.app()), DlnaUtils.getDevUUID(host.app()));
        c.pause();
    }

    @Test
    public void plainLaunchWithSavedRoomShowsQrAndStartsServers() throws Exception {
        HassApp.saveParam("room", "101");
        List<String> hints = new ArrayList<>();
        // Registered before the launch, so the first MainActivity's hint text is taken at creation
        // and every later change is recorded.
        host.app().registerActivityLifecycleCallbacks(new RenderApplication.SimpleActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity a, Bundle b) {
                if (!(a instanceof MainActivity)) return;
                TextView t = a.findViewById(R.id.tv_progress_hint);
                hints.add(t.getText().toString());
                t.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int i, int j, int k) {}
                    public void onTextChanged(CharSequence s, int i, int j, int k) {}
                    public void afterTextChanged(Editable s) {
                        hints.add(s.toString());
                    }
                });
            }
        });
        MainActivity main = started(host);
        // The hint is hidden once loading is over, so by then every progress text has been
        // recorded.
        until(host, () -> main.findViewById(R.id.tv_progress_hint).getVisibility() == View.GONE, "hint hidden");

        List<Integer> steps = new ArrayList<>();
        // The first number before % is kept from each hint, and hints without one are skipped, so
        // the sequence of steps is checked and not the wording.
        for (String h : hints) {
            Matcher m = Pattern.compile("(\\d+)%").matcher(h);
            if (m.find()) steps.add(Integer.valueOf(m.group(1)));
        }
        assertEquals("[10, 30, 70, 90, 100]", steps.toString());
        assertEquals("ROOM 101", text(main, R.id.tv_tvset));
        Bitmap bg = ((BitmapDrawable) main.findViewById(R.id.layout_main).getBackground()).getBitmap();
        assertTrue(bg.sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.bg_international)));

        // The app's single local UPnP device is named from the room, the default device name and
        // DLNA, joined by dashes.
        LocalDevice dev = RenderApplication.upnpService.getRegistry().getLocalDevices().iterator().next();
        assertEquals("101-" + GlobalProxy.getDefaultDeviceName(main) + "-DLNA", dev.getDetails().getFriendlyName());
        String uuid = dev.getIdentity().getUdn().getIdentifierString();
        assertEquals(DlnaUtils.getDevUUID(main), uuid);
        // The identifier is 12 hex digits, then the loopback address with its dots written as x,
        // then a hex tail.
        assertTrue(uuid, uuid.matches("[0-9a-fA-F]{12}-127x0x0x1-17f000001"));

        // The QR image is also cached, as exactly one file named qr_, digits and .jpg.
        File[] files = new File(main.getFilesDir(), "metoCache").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("qr_\\d+\\.jpg"));
        String url = qr(BitmapFactory.decodeFile(files[0].getPath()));
        // The code points at the connect page on port 9543, with the device's address and port,
        // the room as name and a uuid.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:9543/meto/meto-connect\\.html\\?ip=127\\.0\\.0\\.1:\\d+&name=101&uuid=7f000001"));
        assertEquals(url, qr(shown(main.findViewById(R.id.iv_rcode_check))));
    }

    @Test
    public void launchExtrasLayOutTextsAndDownloadBackgroundOnce() throws Exception {
        cloud = new CloudServerStub(0, new File("stubs/cloud-data"));
        cloud.start();
        String bg1 = "http://127.0.0.1:" + cloud.getPort() + "/media/bg.png";
        // Read as pairs by launch; index 5 is the bgImg value, which the test later swaps for a
        // second URL.
        String[] extras = {"room_no", "305", "lang", "EN", "bgImg", bg1,
                "help", "{\"cont\":\"Room {ROOM}\\\\nWelcome\",\"size\":\"30\",\"color\":\"#FF00FF00\",\"pos\":\"100,200\"}",
                "help2", "{\"cont\":\"Scan to cast\",\"size\":\"20\",\"color\":\"#FFFFFFFF\",\"pos\":\"100,300\"}",
                "tvset", "{\"cont\":\"TV {ROOM}\",\"size\":\"20\",\"color\":\"#FFFFFFFF\",\"pos\":\"0,600\",\"center\":\"1\"}",
                "qrcode", "{\"cont\":\"\",\"size\":\"150\",\"color\":\"#FF000000\",\"pos\":\"400,300\"}"};
        MainActivity main = started(host, extras);
        // The Java literal leaves a backslash followed by n after JSON parsing, which the app
        // turns into a line break; {ROOM} becomes the room_no 305.
        assertEquals("Room 305\nWelcome", text(main, R.id.tv_check_code));
        assertEquals(0xFF00FF00, ((TextView) main.findViewById(R.id.tv_check_code)).getCurrentTextColor());
        assertEquals("Scan to cast", text(main, R.id.tv_helptxt2));
        assertEquals("TV 305", text(main, R.id.tv_tvset));
        // center 1 gives the tvset layout a width of -1, which is
        // ViewGroup.LayoutParams.MATCH_PARENT.
        assertEquals(-1, main.findViewById(R.id.layout_tvset).getLayoutParams().width);
        // The qrcode size 150 is per mille of the screen width, converted by pct2px_w.
        assertEquals(DisplayUtil.pct2px_w(150), main.findViewById(R.id.iv_rcode_check).getLayoutParams().width);
        assertTrue(qr(shown(main.findViewById(R.id.iv_rcode_check))).contains("&name=305&"));
        assertEquals("EN", com.sylavik.cloud.tpl.TplManager.getInstance().getLanguage());

        // The background is fetched asynchronously, so the test waits until main_bg_url names the
        // URL before it reads main_bg_img_path.
        until(host, () -> bg1.equals(HassApp.getParam("main_bg_url")), "background downloaded");
        File first = new File(HassApp.getParam("main_bg_img_path"));
        assertTrue(first.isFile());
        Bitmap shownBg = ((BitmapDrawable) main.findViewById(R.id.layout_main).getBackground()).getBitmap();
        assertFalse(shownBg.sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.bg_international)));

        // The same URL again: the remembered file is shown, nothing is fetched.
        main.finish();
        // Runs the finish of the first screen before a second launch with the same extras.
        host.serve();
        started(host, extras).finish();
        host.pump(500);
        // One /media/ request in all: the second launch with the same URL showed the saved file.
        assertEquals(1, cloud.requests().stream().filter(r -> r.contains("/media/")).count());
        // Another URL: downloaded, and the old file replaced.
        extras[5] = "http://127.0.0.1:" + cloud.getPort() + "/media/menu.png";
        // extras[5], the bgImg value, now names another stub file.
        started(host, extras);
        until(host, () -> extras[5].equals(HassApp.getParam("main_bg_url")), "second background downloaded");
        assertTrue(new File(HassApp.getParam("main_bg_img_path")).isFile());
        // The file saved for the first URL is deleted once the second one is saved.
        assertFalse(first.exists());
    }

    @Test
    public void crossNetworkLaunchShowsGatewayQrAndPin() throws Exception {
        gateway = new TvGatewayStub(0, 0);
        gateway.setPin("101", "4321");
        gateway.start();
        String tvGate = "127.0.0.1:" + gateway.getPort();
        // Separate mobile and TV gateway addresses make this a launch where the phone and the TV
        // are on different networks.
        MainActivity main = started(host, "room_no", "101", "mobile_gateip", "127.0.0.1", "tv_gateip", tvGate);
        // The QR code points at the mobile gateway's page on port 2020 instead of the local
        // server, carrying the room and the device UUID.
        assertEquals("http://127.0.0.1:2020/meto-connect?ip=127.0.0.1&name=101&uuid=" + DlnaUtils.getDevUUID(main),
                qr(shown(main.findViewById(R.id.iv_rcode_check))));
        // The PIN is fetched from the gateway asynchronously and then shown as the second help
        // text.
        until(host, () -> "4321".equals(text(main, R.id.tv_helptxt2)), "pin shown");

        // The phone opens the page: the token names the other network; AirPlay is not enabled, nothing starts.
        shadowOf(host.app()).clearStartedServices();
        fetch("/meto/meto-connect.html", "Mozilla/5.0 (iPhone)", "GET");
        // The token and any service start come about a second after the page fetch, so the main
        // looper clock is moved on by 1.1 s.
        idle(1100);
        assertEquals("diff:127.0.0.1", AuthenticationUtil.getToken());
        assertEquals(tvGate, prefs().getString("tv_gate_ip", ""));
        assertNull(nextService(AirplayMainService.class));

        main.finish();
        host.serve();
        MainActivity other = started(host, "room_no", "102", "mobile_gateip", "127.0.0.1", "tv_gateip", tvGate);
        // Room 102 has no PIN set at the gateway, and the screen shows four dashes for it.
        until(host, () -> "----".equals(text(other, R.id.tv_helptxt2)), "no pin shown as ----");
    }

    @Test
    public void phoneOpensConnectPageAndMirrorStartsForItsType() throws Exception {
        // Both mirror kinds are switched on by launch extras.
        MainActivity main = started(host, "room_no", "101", "miracast_enable", "1", "airplay_enable", "1");
        String[] page = fetch("/meto/meto-connect.html", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)", "GET");
        assertEquals("200", page[0]);
        assertTrue(page[1], page[1].startsWith("text/html"));
        assertEquals("*", page[2]);
        // The first user agent is stored as device type 1, together with the phone's address; the
        // Android user agent below is stored as 2.
        assertEquals(1, prefs().getInt("detected_device", 0));
        assertEquals("127.0.0.1", prefs().getString("ip_address", ""));
        // Services started so far are cleared, so the lookups below see only what this fetch
        // starts.
        shadowOf(host.app()).clearStartedServices();
        idle(1100);
        // same marks a phone on the TV's own network, followed by its address.
        assertEquals("same:127.0.0.1", AuthenticationUtil.getToken());
        assertEquals("same:127.0.0.1", ((RenderApplication) host.app()).getAuthToken());
        Intent airplay = nextService(AirplayMainService.class);
        // The mirror service gets scale 1080, 30 fps and the local address as string extras.
        assertEquals("1080 30 127.0.0.1", airplay.getStringExtra("scale") + " " + airplay.getStringExtra("fps")
                + " " + airplay.getStringExtra("local_ip"));

        fetch("/meto/meto-connect.html", "Mozilla/5.0 (Linux; Android 14)", "GET");
        idle(1100);
        assertEquals(2, prefs().getInt("detected_device", 0));
        // The Android user agent starts the sink service and stops the other mirror service.
        assertNotNull(nextService(WFDSinkService.class));
        assertNotNull(next(false, AirplayMainService.class));

        // A later intent names the phone's type.
        ActivityController<?> c = host.activities.get(host.activities.size() - 1);
        // A new intent whose content names the phone's type, delivered to the running screen,
        // swaps the two services back.
        c.newIntent(new Intent(host.app(), MainActivity.class).putExtra("content", "{\"mobile_type\":\"ios\"}"));
        idle(1100);
        assertNotNull(next(false, WFDSinkService.class));
        assertNotNull(nextService(AirplayMainService.class));

        // With no template image, the file is served from the app's assets as it is.
        String[] asset = fetch("/meto/img/bg.jpg", "Mozilla", "GET");
        try (InputStream in = main.getAssets().open("meto/img/bg.jpg")) {
            assertEquals(new String(in.readAllBytes(), "ISO-8859-1"), asset[3]);
        }
        File result = new File(main.getFilesDir(), "result.jpg");
        Files.write(result.toPath(), "template-result".getBytes());
        // Created only if missing, since the app's database may already hold these tables.
        HassApp.getDB().execSQL("CREATE TABLE IF NOT EXISTS tpl_items(id INTEGER PRIMARY KEY, name VARCHAR, language VARCHAR)");
        HassApp.getDB().execSQL("CREATE TABLE IF NOT EXISTS hass_image(id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, url VARCHAR)");
        // Item 77 named result, with an image row pointing at result.jpg, makes the server answer
        // the same bg.jpg URL with that file instead of the asset.
        HassApp.getDB().execSQL("INSERT INTO tpl_items(id, name, language) VALUES (77, 'result', 'CN')");
        HassApp.getDB().execSQL("INSERT INTO hass_image(item_id, url) VALUES (77, ?)", new Object[]{result.getPath()});
        assertEquals("template-result", fetch("/meto/img/bg.jpg", "Mozilla", "GET")[3]);
        // OPTIONS on /dlna/action answers 200 while GET on the same path answers 404.
        assertEquals("200", fetch("/dlna/action", "Mozilla", "OPTIONS")[0]);
        assertEquals("404", fetch("/dlna/action", "Mozilla", "GET")[0]);

        // The DLNA reconnect event closes a screen that registered for it.
        main.registerDLNAListener();
        DLNAConnectBrocastFactory.sendRemoteDeviceConnectEvent(main);
        idle(10);
        assertTrue(main.isFinishing());
    }

    /**
     * Created before StartActivity so that another activity is alive when it starts; with it
     * present, StartActivity shows a hint and starts nothing.
     */
    public static class FakeVideoActivity extends Activity {
    }

    @Test
    public void startGateExitsWhileCasting() throws Exception {
        TestApp app = (TestApp) host.app();
        Robolectric.buildActivity(FakeVideoActivity.class).create();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, launch(host)).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        // After 4.5 s the hint screen is still open; until then waits for it to finish at the
        // 5-second mark.
        Thread.sleep(4500);
        assertFalse(start.get().isFinishing());
        until(null, () -> start.get().isFinishing(), "hint closes after 5 s");
        start.pause().stop().destroy();
        // Destroying StartActivity goes through the exit once, counted by TestApp.
        assertEquals(1, app.exits);
    }

    @Test
    public void remoteKeysBroadcastsAndTemplateProgress() throws Exception {
        gateway = new TvGatewayStub(0, 2021);
        gateway.start();
        TestApp app = (TestApp) host.app();
        MainActivity main = started(host, "room_no", "101", "mobile_gateip", "127.0.0.1", "tv_gateip", "127.0.0.1");
        ActivityController<?> c = host.activities.get(host.activities.size() - 1);

        // Template progress on the title.
        main.onTplUpdateProgress(40);
        // Progress shows the tpl_progress text, a full-width colon and the percentage.
        assertEquals(main.getString(R.string.tpl_progress) + "：40%", text(main, R.id.tv_title));
        main.onTplUpdateProgress(100);
        assertEquals(main.getString(R.string.tpl_ok), text(main, R.id.tv_title));
        // After 1.5 s, a second run reaching 100 no longer sets the tpl_ok text.
        host.pump(1500);
        main.onTplUpdateProgress(50);
        main.onTplUpdateProgress(100);
        assertNotEquals(main.getString(R.string.tpl_ok), text(main, R.id.tv_title));

        // Message 9 shows the closing dialog on the open screen.
        RenderApplication.mainBroadcastMessage(Message.obtain(null, MainActivity.PLAYER_NOT_SUPPORT));
        idle(10);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog closes by itself within 5.1 s.
        idle(5100);
        assertFalse(d.isShowing());

        // The DMS connect token reaches its listener.
        String[] token = new String[1];
        // register takes a listener that receives the token string passed to sendConnectBrocast.
        new DMSConnectBrocastFactory(main).register(t -> token[0] = t);
        DMSConnectBrocastFactory.sendConnectBrocast(main, "tok-1");
        idle(10);
        assertEquals("tok-1", token[0]);

        // HOME, the homekey dialog close and the panel event exit through RenderApplication.exit.
        int exits = app.exits;
        // Each of the three exit paths raises TestApp's exits count by one; the two broadcast
        // paths are checked after a pause and resume of the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertEquals(exits + 1, app.exits);
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(10);
        c.pause().resume();
        assertEquals(exits + 2, app.exits);
        main.sendBroadcast(new Intent("com.jamdeo.tv.policy.PANEL_EVENT").putExtra("panel_id_mask", 1));
        idle(10);
        c.pause().resume();
        assertEquals(exits + 3, app.exits);

        // BACK once: a hint; twice within 2 s: auth_clean to the TV gateway and the screen closes
        // (its onDestroy would then end the process, so the screen is not destroyed here).
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first BACK only shows the exit_app toast and keeps the screen open.
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        // The gateway stub records the room of each auth_clean it receives, which can arrive after
        // the key press, so the test waits for it.
        until(null, () -> gateway.cleaned().contains("101"), "auth_clean sent");
    }
}
