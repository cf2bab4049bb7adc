/*
 * Exercises the cloud client and the app's background template update against a local cloud stub
 * that serves files copied into a temporary folder for each test. Each test starts from a fresh
 * process state and points the app at the stub by saving the server and uuid params. It then waits
 * for the update task and checks the saved params, the files under the resource path and the
 * requests the stub recorded. Tests change the stub's answers by rewriting or renaming its JSON
 * files while the update runs, so the order of those writes against the waits matters. Teardown
 * waits for running updates before it stops the stub.
 */
package com.sylavik.cloud;

import static com.sylavik.CloudTestSupport.requested;
import static com.sylavik.CloudTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.sylavik.CloudTestSupport;
import com.sylavik.HassApp;
import com.sylavik.TestApp;
import com.sylavik.cloud.tpl.TplItemTextData;
import com.sylavik.cloud.tpl.TplManager;
import com.sylavik.jar.utils.MD5Util;
import com.sylavik.stub.CloudServerStub;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;

/** The update task's cloud client: failed logins, md5 checks, template queries and repair, PMS off, USB import. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CloudClientTest {
    /**
     * Uuid saved as the device identity; the stub's data holds a login file named after it,
     * login/<uuid>.json, which the retry test moves away and back.
     */
    static final String UUID = "6f1c2a9e-0b1d-4c3e-9a57-2d8e4b7c1a01";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Per-test copy of the cloud data the stub serves; tests write into it to change what the stub
     * answers.
     */
    File data;
    /**
     * Built with 0 as its first argument; its getServer() value is the host:port the app and
     * clients are told to use.
     */
    CloudServerStub cloud;
    /**
     * Resource save path where downloaded template images such as tplimg_1.png end up.
     */
    String res;

    /** The app as tests run it, stopped where a USB import would end the process. */
    public static class NoExitApp extends TestApp {
        /**
         * Counts progress reports of 100 made while usbpath is set, which are kept from the app
         * instead of passed on.
         */
        public int exitsAt100;

        /**
         * Only a finished USB import is held back; any other percent, and 100 while usbpath is
         * empty (a cloud update), goes to the app as usual.
         */
        @Override
        public void onTplUpdateProgress(int percent) {
            if (percent == 100 && !TextUtils.isEmpty(getParam("usbpath"))) exitsAt100++;
            else super.onTplUpdateProgress(percent);
        }
    }

    /**
     * Resets the process first, then gives each test its own copy of the cloud data, so edits in
     * one test never reach another.
     */
    @Before
    public void setUp() throws Exception {
        CloudTestSupport.freshProcess();
        data = CloudTestSupport.copyCloudData(tmp.newFolder());
        cloud = new CloudServerStub(0, data);
        cloud.start();
        res = HassApp.getResSavePath();
    }

    /**
     * Waits up to 90 s for any running update so it does not go on against the stopped stub; the
     * result is ignored, so teardown carries on either way.
     */
    @After
    public void tearDown() throws Exception {
        CloudTestSupport.waitForUpdates(null, 90000);
        cloud.stop();
        CloudTestSupport.freshProcess();
    }

    @Test
    public void failedLoginsTemplateQueriesLanguagesAndRepair() throws Exception {
        int closed;
        // Binds a free port and closes it at once, so a connection to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // With the connection refused, login() gives no reply at all, only null.
        assertNull(new CloudClient("127.0.0.1:" + closed, UUID).login());
        // A reachable server with a different uuid gives a reply whose isLogin() is false, and the
        // stored room and user name stay empty.
        assertFalse(new CloudClient(cloud.getServer(), "0badc0de").login().isLogin());
        assertEquals("", CloudClient.getClientInfo().getRoom());
        assertEquals("", HassApp.getUserName());
        // a refused registration whose reply has a null client
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with result 1 and a null client, so reg() is checked to give a
        // non-login reply rather than failing on the missing client.
        refusing.createContext("/", ex -> {
            byte[] b = "{\"result\":1,\"result_msg\":\"wrong check\",\"client\":null}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        refusing.start();
        try {
            assertFalse(new CloudClient("127.0.0.1:" + refusing.getAddress().getPort(), "").reg("1", "0", "101").isLogin());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            refusing.stop(0);
        }

        // the update task started with the app takes these within its uuid wait
        write(data, "pms/1.json", "{\"pms_docking\":\"0\",\"pms_type\":\"http\",\"pms_query\":\"\"}");
        // The PMS file is written before server and uuid are saved, because the update task may go
        // ahead as soon as both exist; once it finishes, version 2 and user name 101 are stored.
        HassApp.saveParam("server", cloud.getServer());
        HassApp.saveParam("uuid", UUID);
        assertTrue(CloudTestSupport.waitForUpdates(null, 30000));
        assertEquals("2", HassApp.getParam("tpl_version"));
        assertEquals("101", HassApp.getUserName());

        TplManager tm = TplManager.getInstance();
        // reload() reads the saved template; the text, item, image and language getters below all
        // read what it loaded.
        TplManager.reload();
        assertEquals("Room {ROOM}: scan the code to cast", TplManager.getText("help"));
        TplItemTextData help = TplManager.getTextItem("help");
        assertEquals(120, help.pos_x);
        // The colour is a packed ARGB int, so 0xFFFFFF00 is opaque yellow.
        assertEquals(0xFFFFFF00, help.color_8);
        // Image items resolve to the downloaded file under the resource path, not to the cloud
        // URL.
        assertEquals(res + "/tplimg_1.png", TplManager.getImage("backgroud"));
        assertNull(TplManager.getTextItem("nothing"));
        assertEquals(Arrays.asList("CN", "EN"), tm.getLanguages());
        // Either DPAD key gives back the other of the two languages in turn, and the text lookups
        // follow the language returned; a non-DPAD key returns null.
        assertEquals("CN", HassApp.detectMultiLanguage(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("EN", HassApp.detectMultiLanguage(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("Room {ROOM}: scan to cast (EN)", TplManager.getText("help"));
        // A name with no text in the current language gives an empty string, not null.
        assertEquals("", TplManager.getText("help2"));
        assertEquals("CN", HassApp.detectMultiLanguage(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("EN", HassApp.detectMultiLanguage(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("CN", HassApp.detectMultiLanguage(KeyEvent.KEYCODE_DPAD_DOWN));
        assertNull(HassApp.detectMultiLanguage(KeyEvent.KEYCODE_0));

        // PMS docking off: no guest
        assertNull(Executors.newSingleThreadExecutor()
                .submit(() -> HassApp.getInstance().getClient().getGuestInfo().getName()).get());

        // a media file gone: the item count is reset and a new update fetches the template again
        new File(res, "tplimg_1.png").delete();
        // Marks how many requests the stub has seen so the check below looks only at requests made
        // after the image is deleted.
        int mark = cloud.requests().size();
        TplManager.reload();
        // Reloading with a missing image resets the stored version to 0, which makes the next
        // update fetch the whole template again.
        assertEquals("0", HassApp.getParam("tpl_version"));
        assertTrue(CloudTestSupport.waitForUpdates(null, 30000));
        assertEquals("2", HassApp.getParam("tpl_version"));
        assertEquals("8", HassApp.getParam("tpl_items_count"));
        assertTrue(requested(cloud, mark, "GET /media/bg.png"));
        assertTrue(new File(res, "tplimg_1.png").isFile());

        // the same client takes each newer version the cloud offers
        CloudClient client = HassApp.getInstance().getClient();
        // Each pass writes a higher tpl_version into the stub's version file and runs updateTpl on
        // a worker thread; every call must return true, and the last leaves version 5.
        for (int v = 3; v <= 5; v++) {
            write(data, "uiversion/1.json", "{\"tpl_version\":\"" + v + "\",\"apk_id\":\"10883\"}");
            assertTrue(Executors.newSingleThreadExecutor().submit(() -> client.updateTpl()).get());
        }
        assertEquals("5", HassApp.getParam("tpl_version"));
    }

    /**
     * Counts recorded requests containing action=login, that is, login attempts made so far.
     */
    long logins() {
        return cloud.requests().stream().filter(r -> r.contains("action=login")).count();
    }

    @Test
    public void loginAcceptedOnTheLastRetryUpdates() throws Exception {
        // the cloud knows the uuid only from the task's last login retry on
        File login = new File(data, "login/" + UUID + ".json"), later = new File(data, "later.json");
        // With the login file moved away, the uuid's login is not accepted and the task keeps
        // retrying.
        assertTrue(login.renameTo(later));
        HassApp.saveParam("server", cloud.getServer());
        HassApp.saveParam("uuid", UUID);
        // Polls in 50 ms waits until three logins are seen or 60 s pass, then puts the file back
        // so that the next retry, the fourth login, succeeds and leads to the update.
        for (long end = System.currentTimeMillis() + 60000; logins() < 3 && System.currentTimeMillis() < end; )
            CloudTestSupport.waitForUpdates(null, 50);
        assertTrue(later.renameTo(login));
        assertTrue(CloudTestSupport.waitForUpdates(null, 60000));
        // Exactly four: three refused, one accepted, and no further login once it succeeded.
        assertEquals(4, logins());
        assertEquals("2", HassApp.getParam("tpl_version"));
    }

    @Test
    public void wrongMd5IsRetriedAndRefused() throws Exception {
        File ui = new File(data, "ui/1.json");
        String good = new String(Files.readAllBytes(ui.toPath()), "UTF-8");
        // Replaces the {MD5:bg.png} token with a fixed wrong digest, so every downloaded copy of
        // the image fails the check.
        write(data, "ui/1.json", good.replace("{MD5:bg.png}", "0123456789abcdef0123456789abcdef"));
        HassApp.saveParam("server", cloud.getServer());
        HassApp.saveParam("uuid", UUID);
        // the failed update waits 60 s before it tries again: find it there
        Thread waiting = null;
        // Scans all thread stacks, for at most 30 s, until one is sleeping with updateTpl on its
        // stack, which is the update task in its wait after the failure.
        for (long end = System.currentTimeMillis() + 30000; waiting == null && System.currentTimeMillis() < end; ) {
            CloudTestSupport.waitForUpdates(null, 50);
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] st = t.getValue();
                if (st.length > 0 && st[0].getMethodName().startsWith("sleep")
                        && Arrays.stream(st).anyMatch(f -> f.getMethodName().equals("updateTpl"))) waiting = t.getKey();
            }
        }
        // Three downloads of the image before the wait: the md5 check is retried, then the update
        // gives up without saving a version or a modify stamp and without reporting tplupdated.
        assertEquals(3, cloud.requests().stream().filter(r -> r.equals("GET /media/bg.png")).count());
        assertEquals("", HassApp.getParam("tpl_version"));
        assertEquals("", HassApp.getParam("tplimg_1_last_modify"));
        assertFalse(requested(cloud, 0, "action=tplupdated"));

        // Restores the right digest, then interrupts the sleeping thread so the retry runs now
        // instead of after the 60 s wait.
        write(data, "ui/1.json", good);
        waiting.interrupt();
        assertTrue(CloudTestSupport.waitForUpdates(null, 30000));
        assertEquals("2", HassApp.getParam("tpl_version"));
        // The saved image must have the same md5 as the one served.
        assertEquals(MD5Util.getFileMD5String(new File(data, "media/bg.png")),
                MD5Util.getFileMD5String(new File(res, "tplimg_1.png")));
    }

    /**
     * Adds one tar entry; the size is set before putArchiveEntry because the tar header records it
     * and the written bytes must match it.
     */
    static void entry(TarArchiveOutputStream t, String name, byte[] b) throws Exception {
        TarArchiveEntry e = new TarArchiveEntry(name);
        e.setSize(b.length);
        t.putArchiveEntry(e);
        t.write(b);
        t.closeArchiveEntry();
    }

    @Test
    @Config(application = NoExitApp.class)
    public void usbImportUnpacksTemplateUpToTheExit() throws Exception {
        // Media file name made of 32 hex digits and .png; main.txt refers to it by url and the
        // archive holds it under img/.
        String media = "0123456789abcdef0123456789abcdef.png";
        byte[] png = Files.readAllBytes(new File(data, "media/bg.png").toPath());
        // Two items in the CN language: the image item backgroud and a text item whose content is
        // From USB.
        String main = "[{\"id\":1,\"name\":\"backgroud\",\"type\":\"image\",\"language\":\"CN\",\"data\":[{\"name\":\"bg\","
                + "\"url\":\"" + media + "\",\"md5\":\"\",\"text\":\"\"}]},{\"id\":2,\"name\":\"help\",\"type\":\"text\","
                + "\"language\":\"CN\",\"data\":[{\"content\":\"From USB\",\"font_size\":20,\"color\":\"#FFFFFF\",\"position\":\"1,2\"}]}]";
        ByteArrayOutputStream tpl = new ByteArrayOutputStream();
        // The inner .tpl is a gzip-compressed tar of main.txt and the image; leaving the try block
        // closes both streams, so the bytes are complete before toByteArray is read.
        try (TarArchiveOutputStream t = new TarArchiveOutputStream(new GzipCompressorOutputStream(tpl))) {
            entry(t, "main.txt", main.getBytes("UTF-8"));
            entry(t, "img/" + media, png);
        }
        File usb = tmp.newFile("usb.tar");
        // The USB file is a plain tar of the template, whose name ends in _5 (the version the test
        // then expects), and an unrelated notes.txt.
        try (OutputStream o = new FileOutputStream(usb); TarArchiveOutputStream t = new TarArchiveOutputStream(o)) {
            entry(t, "com.sylavik.metotv_5.tpl", tpl.toByteArray());
            entry(t, "notes.txt", new byte[]{'x'});
        }
        // The import runs from the saved usbpath.
        HassApp.saveParam("usbpath", usb.getPath());
        assertTrue(CloudTestSupport.waitForUpdates(null, 30000));

        // The import reported 100 once, which NoExitApp counted instead of passing it on.
        assertEquals(1, ((NoExitApp) HassApp.getInstance()).exitsAt100);
        assertEquals("5", HassApp.getParam("tpl_version"));
        assertEquals("2", HassApp.getParam("tpl_items_count"));
        // usbpath is cleared after the import and no update folder is left under the resource
        // path.
        assertEquals("", HassApp.getParam("usbpath"));
        assertArrayEquals(png, Files.readAllBytes(new File(res, "tplimg_1.png").toPath()));
        assertFalse(new File(res, "update").exists());
        // getInstance before reload, as in the first test; text and image now come from the USB
        // template.
        TplManager.getInstance();
        TplManager.reload();
        assertEquals("From USB", TplManager.getText("help"));
        assertEquals(res + "/tplimg_1.png", TplManager.getImage("backgroud"));
        assertEquals("5", HassApp.getParam("tpl_version"));
    }
}
