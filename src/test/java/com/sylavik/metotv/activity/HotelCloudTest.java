/*
 * Runs the app from StartActivity against a local hotel cloud stub and checks the whole chain:
 * login, template download and display, the QR upload, the guest name and the default app. Each
 * test works on a copy of the stub's data in a temporary folder, so it can rewrite that data.
 * setUp and tearDown reset the process state through CloudTestSupport. tearDown first waits for
 * the app's update work, so nothing still talks to the stub when it stops.
 */
package com.sylavik.metotv.activity;

import static com.sylavik.CloudTestSupport.requested;
import static com.sylavik.CloudTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylavik.AppHost;
import com.sylavik.CloudTestSupport;
import com.sylavik.HassApp;
import com.sylavik.TestApp;
import com.sylavik.cloud.CloudClient;
import com.sylavik.cloud.tpl.TplUpdateTask;
import com.sylavik.common.httpserver.HttpServerProxy;
import com.sylavik.jar.utils.DisplayUtil;
import com.sylavik.jar.utils.MD5Util;
import com.sylavik.metotv.R;
import com.sylavik.metotv.util.HotelAccountManager;
import com.sylavik.metotv.util.WifiManager;
import com.sylavik.stub.CloudServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetAddress;

/** The main screen with the hotel cloud: login, template update and display, guest, default app, QR report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotelCloudTest {
    static final String UUID = "6f1c2a9e-0b1d-4c3e-9a57-2d8e4b7c1a01";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final AppHost host = new AppHost();
    File data;
    CloudServerStub cloud;

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.freshProcess();
        // The app builds its connect-page URL from its own address, so that address is fixed to
        // loopback, where the uploaded QR text is expected to point.
        WifiManager.setLocalIPAddress(InetAddress.getByName("127.0.0.1"));
        // A copy lets the second update run write defaultboot/1.json without changing the shared
        // stub data.
        data = CloudTestSupport.copyCloudData(tmp.newFolder());
        cloud = new CloudServerStub(0, data);
        cloud.start();
    }

    @After
    public void tearDown() throws Exception {
        // Waits up to 90 s for update work still running, before the web server and the stub go
        // away.
        CloudTestSupport.waitForUpdates(host, 90000);
        HttpServerProxy.stopLocalWebServer();
        cloud.stop();
        CloudTestSupport.freshProcess();
    }

    String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    boolean qrReported() {
        // JSON may escape slashes as \/, so they are turned back before the prefix is matched
        // against the connect-page URL.
        return cloud.uploads().stream().anyMatch(u -> u.replace("\\/", "/")
                .startsWith("{\"metourl\":\"http://127.0.0.1:9543/meto/meto-connect.html?ip=127.0.0.1:"));
    }

    @Test
    public void loginUpdateShowGuestDefaultAppAndReport() throws Exception {
        // The id 42 in the json extra must come back in the query of the QR upload.
        host.start(new Intent(host.app(), StartActivity.class).putExtra("server", cloud.getServer())
                .putExtra("uuid", UUID).putExtra("json", "{\"id\":\"42\"}"));
        assertTrue(CloudTestSupport.waitForUpdates(host, 30000));
        // The QR upload can come after the updates have finished, so the host is pumped 100 ms at
        // a time for up to 15 s until it appears.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !qrReported(); ) host.pump(100);
        MainActivity main = host.find(MainActivity.class);

        // login: client saved and cached
        assertTrue(requested(cloud, 0, "GET /api/v1.php?action=login&uuid=" + UUID));
        assertEquals("1", HassApp.getGroupID());
        assertEquals("101", HassApp.getUserName());
        assertEquals("Room 101 TV", HassApp.getParam("guestName"));
        assertEquals(UUID, CloudClient.getClientInfo().getUuid());
        assertEquals("101", HotelAccountManager.getCacheClientInfo(main).getRoom());

        // template: media with their md5, tables, version, report, progress 100 and the screen
        assertEquals("2", HassApp.getParam("tpl_version"));
        assertEquals("8", HassApp.getParam("tpl_items_count"));
        // Each pair is the name the app saved a template media file under and the stub file it
        // came from; equal MD5s show that each arrived intact.
        for (String[] f : new String[][]{{"tplimg_1.png", "bg.png"}, {"tplvideo_6.txt", "intro.txt"},
                {"tplmenu_7_1.png", "menu.png"}}) {
            assertEquals(MD5Util.getFileMD5String(new File(data, "media/" + f[1])),
                    MD5Util.getFileMD5String(new File(HassApp.getResSavePath(), f[0])));
        }
        // Index 0 makes requested search from the first request the stub recorded.
        assertTrue(requested(cloud, 0, "action=tplupdated&id=7&org=1&app=com.sylavik.metotv&ver=10883&tplver=2&uuid=" + UUID));
        assertEquals(main.getString(R.string.tpl_ok), text(main, R.id.tv_title));
        assertEquals("Room 101: scan the code to cast", text(main, R.id.tv_check_code));
        assertEquals("Same wifi as the TV", text(main, R.id.tv_helptxt2));
        assertEquals("Welcome to our hotel", text(main, R.id.tv_tvset));
        assertTrue(main.findViewById(R.id.layout_main).getBackground() instanceof BitmapDrawable);
        // The QR block's left margin is 700 per mille of the screen width, converted by pct2px_w.
        assertEquals(DisplayUtil.pct2px_w(700),
                ((RelativeLayout.LayoutParams) main.findViewById(R.id.layout_rcode).getLayoutParams()).leftMargin);

        // the QR text is reported with the launch JSON's id
        assertTrue(requested(cloud, 0, "POST /cloud/openapiv1/tvclientReplyUpload?uuid=" + UUID + "&id=42"));
        assertTrue(cloud.uploads().toString(), qrReported());

        // default app: this app is not launched again
        assertEquals("com.sylavik.metotv", HassApp.getInstance().getClient().getDefaultApp());
        // The cloud names this very app as the default, so launching the default starts nothing.
        HassApp.getInstance().launchDefaultApp();
        assertNull(shadowOf(host.app()).getNextStartedActivity());

        // a second update run: the guest (PMS saved by the first) shows at progress 0, an equal
        // version downloads nothing, another default app is launched
        write(data, "defaultboot/1.json", "{\"apk_data\":\"com.example.guide\"}");
        // Registers a launcher activity for com.example.guide, so the package manager can resolve
        // a launch of that package.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.guide";
        ri.activityInfo.name = "com.example.guide.Main";
        shadowOf(host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.guide"), ri);
        // Requests before mark belong to the first run, so the checks below look only at those
        // made from here on.
        int mark = cloud.requests().size();
        // A second update run, started by hand while the main screen stays open.
        new TplUpdateTask().execute("");
        assertTrue(CloudTestSupport.waitForUpdates(host, 30000));
        host.pump(300);
        assertEquals("2131820605: L先生", text(main, R.id.tv_title));
        // The template version is still 2, so neither the UI template nor any media is requested
        // again.
        assertTrue(!requested(cloud, mark, "action=ui&") && !requested(cloud, mark, "/media/"));
        HassApp.getInstance().launchDefaultApp();
        Intent started = shadowOf(host.app()).getNextStartedActivity();
        // The launch intent may name the package directly or only through its component.
        assertEquals("com.example.guide", started.getPackage() != null ? started.getPackage()
                : started.getComponent().getPackageName());
    }

    @Test
    public void allZeroUuidLogsInUnderMeto() throws Exception {
        String zero = "00000000-0000-0000-0000-000000000000";
        host.start(new Intent(host.app(), StartActivity.class).putExtra("server", cloud.getServer())
                .putExtra("uuid", zero));
        assertTrue(CloudTestSupport.waitForUpdates(host, 30000));
        // With this uuid, login goes to the api under /meto, and the stub answers it with room
        // 102.
        assertTrue(requested(cloud, 0, "GET /meto/api/v1.php?action=login&uuid=" + zero));
        assertEquals("102", HassApp.getUserName());
        assertEquals(zero, CloudClient.getClientInfo().getUuid());
    }
}
