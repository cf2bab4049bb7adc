/*
 * Checks both sides of template sharing between TVs. The first test starts an HttpServer on a free
 * port and fetches the status action and a template image. It checks content types, Last-Modified,
 * byte ranges, and 404 for a missing file, a path outside the folder and an action-less path. The
 * second test runs a first update from the stub cloud and copies part of the result into a folder
 * served by a second HttpServer. It then deletes those files locally and runs a new update,
 * expecting the files and text to come from that peer. Each test begins and ends with freshProcess
 * so statics from other tests cannot leak in.
 */
package com.sylavik;

import static com.sylavik.CloudTestSupport.requested;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.sylavik.cloud.tpl.TplManager;
import com.sylavik.cloud.tpl.TplUpdateTask;
import com.sylavik.stub.CloudServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.response.Response;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Template sharing: the server as a peer TV asks it, and an update that takes the template from a peer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HttpServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Connection of the last get, kept so a test can read its status code and headers after the
     * body.
     */
    HttpURLConnection conn;

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Waits up to 90 s so that update tasks queued during the test cannot act on the next
        // test, then clears the statics again.
        CloudTestSupport.waitForUpdates(null, 90000);
        CloudTestSupport.freshProcess();
    }

    String get(int port, String path, String range) throws Exception {
        conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Connection: close gives each request its own socket.
        conn.setRequestProperty("Connection", "close");
        if (range != null) conn.setRequestProperty("Range", range);
        // Error statuses carry their body on the error stream; getInputStream would throw for
        // them.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void servesStatusAndTemplateFilesWithRanges() throws Exception {
        HassApp.saveParam("tpl_version", "7");
        File img = new File(HassApp.getResSavePath(), "tplimg_12.png");
        Files.write(img.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        img.setLastModified(1700000000000L);
        // A file one folder above the served resource folder, which the traversal request below
        // must not reach.
        new File(HassApp.getResSavePath()).getParentFile().toPath().resolve("secret.db").toFile().createNewFile();
        TimeZone zone = TimeZone.getDefault();
        // Setting a non-GMT default zone shows that Last-Modified is formatted in GMT whatever the
        // local zone is.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Port 0 lets the system choose a free port, which getListeningPort reports.
        HttpServer server = new HttpServer(0);
        server.start();
        int port = server.getListeningPort();
        try {
            assertEquals("{\"tplver\":\"7\"}", get(port, "/local?action=status", null));
            assertEquals("text/html", conn.getContentType());

            assertEquals("0123456789", get(port, "/tplimg_12.png", null));
            assertEquals(200, conn.getResponseCode());
            assertEquals("image/png", conn.getContentType());
            SimpleDateFormat gmt = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            assertEquals(gmt.format(1700000000000L), conn.getHeaderField("Last-Modified"));

            // The range 2-5 is inclusive: four bytes of the ten-byte file.
            assertEquals("2345", get(port, "/tplimg_12.png", "bytes=2-5"));
            assertEquals(206, conn.getResponseCode());
            assertEquals("bytes 2-5/10", conn.getHeaderField("Content-Range"));
            assertEquals("4", conn.getHeaderField("Content-Length"));
            // A suffix range of -3 means the last three bytes, 7 to 9.
            assertEquals("789", get(port, "/tplimg_12.png", "bytes=-3"));
            assertEquals("bytes 7-9/10", conn.getHeaderField("Content-Range"));
            // An end past the file is clamped to the last byte, 9.
            assertEquals("89", get(port, "/tplimg_12.png", "bytes=8-50"));
            assertEquals("bytes 8-9/10", conn.getHeaderField("Content-Range"));
            // Start 12 lies beyond the ten bytes, so the status is 416. The test expects the body
            // to repeat the Range value.
            assertEquals("bytes=12-", get(port, "/tplimg_12.png", "bytes=12-"));
            assertEquals(416, conn.getResponseCode());

            get(port, "/tplimg_13.png", null);
            assertEquals(404, conn.getResponseCode());
            get(port, "/../secret.db", null);
            assertEquals(404, conn.getResponseCode());
            get(port, "/local", null);
            // /local without an action query is not found.
            assertEquals(404, conn.getResponseCode());
        } finally {
            server.stop();
            // The JVM-wide default zone is restored so later tests see the original one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void updateTakesTemplateFromPeerWithSameVersion() throws Exception {
        File data = CloudTestSupport.copyCloudData(tmp.newFolder());
        CloudServerStub cloud = new CloudServerStub(0, data);
        cloud.start();
        File res = new File(HassApp.getResSavePath()), peerDir = new File(res, "peer");
        // the peer: another HttpServer with version 3, serving its folder; the port follows apk_id
        HttpServer peer = new HttpServer(30884) {
            @Override
            String getFilePath(String url) {
                // Every request path is mapped under the peer folder, so this server serves the
                // copies rather than the local resource files.
                return super.getFilePath("/peer" + url);
            }

            @Override
            public Response serve(IHTTPSession session) {
                // The peer reports version 3, the same version the cloud announces below.
                return session.getUri().equals("/local") ? Response.newFixedLengthResponse("{\"tplver\":\"3\"}")
                        : super.serve(session);
            }
        };
        try {
            HassApp.saveParam("server", cloud.getServer());
            HassApp.saveParam("uuid", "6f1c2a9e-0b1d-4c3e-9a57-2d8e4b7c1a01");
            // The first update comes from the cloud and sets version 2, producing the files that
            // are copied to the peer.
            assertTrue(CloudTestSupport.waitForUpdates(null, 30000));
            assertEquals("2", HassApp.getParam("tpl_version"));
            String[] files = {"config.db", "tplimg_1.png", "tplvideo_6.txt", "tplmenu_7_1.png"};
            peerDir.mkdir();
            for (String f : files) Files.copy(new File(res, f).toPath(), new File(peerDir, f).toPath());
            SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(peerDir, "config.db").getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            // The peer's database is changed so the test can tell which copy ended up in use.
            db.execSQL("UPDATE hass_text SET content=? WHERE item_id=2", new Object[]{"From the peer"});
            db.close();
            // Index 0, config.db, stays locally. The others are deleted so they must be fetched
            // again.
            for (int i = 1; i < files.length; i++) new File(res, files[i]).delete();
            CloudTestSupport.write(data, "uiversion/1.json", "{\"tpl_version\":\"3\",\"apk_id\":\"10884\"}");
            // The cloud now announces version 3 and lists the loopback address as a client that
            // has the new template.
            CloudTestSupport.write(data, "newtplclients/1.json", "[\"127.0.0.1\"]");
            peer.start();
            // Requests counted from here on belong to the second update.
            int mark = cloud.requests().size();
            new TplUpdateTask().execute("");
            assertTrue(CloudTestSupport.waitForUpdates(null, 60000));

            assertEquals("3", HassApp.getParam("tpl_version"));
            assertEquals("From the peer", TplManager.getText("help"));
            for (int i = 1; i < files.length; i++) {
                assertArrayEquals(Files.readAllBytes(new File(peerDir, files[i]).toPath()),
                        Files.readAllBytes(new File(res, files[i]).toPath()));
            }
            // The cloud is still asked about version 3, but neither the UI action nor media files
            // are fetched from it.
            assertTrue(requested(cloud, mark, "tplver=3&uuid="));
            assertFalse(requested(cloud, mark, "action=ui&") || requested(cloud, mark, "/media/"));
        } finally {
            peer.stop();
            cloud.stop();
        }
    }
}
