/*
 * Checks the two hidden settings screens that open from the main screen when a fixed run of key
 * codes is sent. Each test starts the main screen through the shared host, sends a sequence, and
 * drives the screen that comes up. It then checks the saved params, and what the main screen or
 * the next launch does with them. The helpers `keys`, `type` and `qrText` wrap the host and the
 * static helpers of MainScreenTest. The third test checks that a long pause inside a sequence
 * stops it from counting.
 */
package com.sylavik.metotv.activity;

import static com.sylavik.metotv.activity.MainScreenTest.idle;
import static com.sylavik.metotv.activity.MainScreenTest.launch;
import static com.sylavik.metotv.activity.MainScreenTest.nextService;
import static com.sylavik.metotv.activity.MainScreenTest.qr;
import static com.sylavik.metotv.activity.MainScreenTest.shown;
import static com.sylavik.metotv.activity.MainScreenTest.started;
import static com.sylavik.metotv.activity.MainScreenTest.text;
import static com.sylavik.metotv.activity.MainScreenTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.sylavik.AppHost;
import com.sylavik.HassApp;
import com.sylavik.TestApp;
import com.sylavik.common.httpserver.HttpServerProxy;
import com.sylavik.metotv.R;
import com.sylavik.metotv.RenderApplication;
import com.sylavik.miracast.services.AirplayMainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Issue 6: the two settings screens opened from the main screen by remote-key sequences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingKeysTest {
    /**
     * One host per test instance carries every key event, activity start and service call that the
     * tests and helpers make.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Reuses the main screen test's setup for the same environment, then saves room 101 so the
        // main screen starts with a room.
        new MainScreenTest().setUp();
        HassApp.saveParam("room", "101");
    }

    @After
    public void tearDown() {
        // Stops the local web server so the next test does not find it still running.
        HttpServerProxy.stopLocalWebServer();
    }

    /**
     * Sends each code through the host in the given order, which is the order the sequence check
     * sees.
     */
    private void keys(int... codes) {
        for (int k : codes) host.key(k);
    }

    private static void type(android.app.Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Returns an empty string instead of throwing when no QR is shown or it cannot be decoded, so
     * the polling in `until` keeps waiting.
     */
    private static String qrText(MainActivity main) {
        try {
            return qr(shown(main.findViewById(R.id.iv_rcode_check)));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void settingsSequenceOpensWifiGatewaySettings() {
        MainActivity main = started(host);
        // This sequence shares its first four codes with the decode sequence and differs only in
        // the tail; the cast fails if any other screen ends up on top.
        keys(19, 20, 21, 22, 21, 21, 21, 21);
        SettingActivity s = (SettingActivity) host.top();
        type(s, R.id.wifi_name, "HotelWifi");
        type(s, R.id.wifi_pwd, "secret");
        type(s, R.id.room, "202");
        type(s, R.id.server_ip, "127.0.0.1");
        s.findViewById(R.id.button_ok).performClick();
        // The first OK is rejected because tv_server_ip is still empty: a toast appears, the
        // screen stays open and wifi_name stays unsaved.
        assertEquals("Please input the information completely", ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        assertEquals("", HassApp.getParam("wifi_name"));

        // Filling tv_server_ip completes the form, so the same OK now closes the screen.
        type(s, R.id.tv_server_ip, "127.0.0.1:9");
        s.findViewById(R.id.button_ok).performClick();
        assertTrue(s.isFinishing());
        // The main activity is expected back on top only after the host has served the pending
        // work.
        host.serve();
        assertSame(main, host.top());
        // Back on the main screen: cross-network through the wifi gate, the server follows the IPTV gate.
        until(host, () -> qrText(main).startsWith("http://127.0.0.1:2020/meto-connect?ip=127.0.0.1&name=202&uuid="),
                "cross-network QR for the new room");
        // The saved server is the tv_server_ip text, while the QR's ip comes from the server_ip
        // field.
        assertEquals("127.0.0.1:9", HassApp.getParam("server"));
        assertEquals("00000000-0000-0000-0000-000000000000", HassApp.getParam("uuid"));
        // Room 202 typed on the settings screen replaces the room 101 from setUp.
        assertEquals("ROOM 202", text(main, R.id.tv_tvset));
        assertEquals("HotelWifi", text(main, R.id.tv_check_code));
        assertEquals("secret", text(main, R.id.tv_helptxt2));
    }

    @Test
    public void decodeSequenceOpensDecodeSettings() {
        MainActivity main = started(host);
        // Same four-code start as the settings sequence, then a different tail, which opens
        // DecodeSettingActivity instead.
        int[] seq = {19, 20, 21, 22, 22, 22, 22};
        keys(seq);
        DecodeSettingActivity d = (DecodeSettingActivity) host.top();
        host.pump(200);
        d.findViewById(R.id.button_ok).performClick();
        // OK with nothing changed finishes the screen without a reminder.
        assertTrue("no change just closes", d.isFinishing());
        host.serve();

        // Cancel runs first and finishes at once; OK runs second with the same changes and does
        // not finish, because it leaves a reminder dialog open.
        for (int button : new int[]{R.id.button_cancel, R.id.button_ok}) {
            keys(seq);
            d = (DecodeSettingActivity) host.top();
            ((Switch) d.findViewById(R.id.button_switch)).setChecked(true);
            ((Spinner) d.findViewById(R.id.spMirrorScale)).setSelection(1);
            ((Spinner) d.findViewById(R.id.spMirrorFPS)).setSelection(1);
            host.pump(200);
            d.findViewById(button).performClick();
            assertEquals(button == R.id.button_cancel, d.isFinishing());
            host.serve();
        }
        // The values are already saved when the OK click returns, before the reminder is answered;
        // the cancelled round saved nothing.
        assertEquals("soft 720 60", HassApp.getParam("vid_decode") + " " + HassApp.getParam("mirror_scale")
                + " " + HassApp.getParam("mirror_fps"));
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        // Confirming the reminder is what finally closes the decode screen.
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(d.isFinishing());
        host.serve();

        // The next start reads them: soft decode turns IJK on; AirPlay gets the saved scale (fps given by the intent).
        main.finish();
        host.serve();
        // A new launch with a known phone IP and airplay_fps 30 in the intent reads the saved
        // decode values.
        host.start(launch(host, "room_no", "101", "phone_ip", "127.0.0.1", "mobile_type", "ios",
                "airplay_enable", "1", "airplay_fps", "30"));
        assertTrue(RenderApplication.getAppInstance().getDlna_enableijkplayer());
        Intent[] airplay = new Intent[1];
        // The one-element array carries the service intent out of the polling lambda.
        until(null, () -> (airplay[0] = nextService(AirplayMainService.class)) != null, "AirPlay started");
        // Scale 720 comes from the saved mirror_scale; fps is the intent's 30, not the saved 60.
        assertEquals("720 30 127.0.0.1", airplay[0].getStringExtra("scale") + " " + airplay[0].getStringExtra("fps")
                + " " + airplay[0].getStringExtra("local_ip"));
        // When phone_ip is given, the auth token is built from it and no QR is shown.
        assertEquals("same:127.0.0.1", RenderApplication.getAppInstance().getAuthToken());
        assertNull("no QR when the phone is known", shown(host.find(MainActivity.class).findViewById(R.id.iv_rcode_check)));
    }

    @Test
    public void pauseInsideSequenceOpensNothing() throws Exception {
        MainActivity main = started(host);
        keys(19, 20, 21, 22);
        // `_lastKeyTime` is static (it is set with a null instance) and is moved 3500 ms back, as
        // if the user had paused between the two halves.
        Field last = MainActivity.class.getDeclaredField("_lastKeyTime");
        last.setAccessible(true);
        last.setLong(null, System.currentTimeMillis() - 3500);
        // The second half alone matches no sequence, so the main screen stays on top.
        keys(21, 21, 21, 21);
        assertSame(main, host.top());
    }
}
