/*
 * Sends com.sylavik.action.CLOUD_API broadcasts to the application and checks what
 * CloudApiReceiver starts or does. A meto command opens MainActivity with the command as its json
 * extra, while other types and broadcasts without content start nothing. key_down commands press
 * keys only in a main screen that is in front. setUp reuses MainScreenTest's reset of the app's
 * statics and saves room 101, and each broadcast is delivered by draining the main looper before
 * started activities are checked.
 */
package com.sylavik.metotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sylavik.AppHost;
import com.sylavik.CloudApiReceiver;
import com.sylavik.HassApp;
import com.sylavik.TestApp;
import com.sylavik.common.httpserver.HttpServerProxy;
import com.sylavik.metotv.activity.MainActivity;
import com.sylavik.metotv.activity.MainScreenTest;
import com.sylavik.metotv.activity.SettingActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: commands from the hotel system, broadcast to the app under com.sylavik.action.CLOUD_API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudApiReceiverTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        new MainScreenTest().setUp();
        // Both the receiver and the app drop any activity an earlier test left as current, so the
        // first key command finds no screen in front.
        CloudApiReceiver.setActivity(null);
        HassApp.sCurrActivity = null;
        HassApp.saveParam("room", "101");
    }

    @After
    public void tearDown() {
        HttpServerProxy.stopLocalWebServer();
    }

    private void send(String content) {
        Intent i = new Intent("com.sylavik.action.CLOUD_API");
        // Without content the intent still carries a from extra, so the receiver gets extras that
        // hold no content; a broadcast with no extras at all is tried separately.
        if (content != null) i.putExtra("content", content);
        else i.putExtra("from", "pms");
        host.app().sendBroadcast(i);
        // Broadcast receivers run on the main looper, so it is drained before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(String content) {
        send(content);
        // Null when the broadcast started no activity.
        return shadowOf(host.app()).getNextStartedActivity();
    }

    @Test
    public void metoCommandOpensMainScreen() throws Exception {
        Intent open = started("{\"type\":\"meto\",\"display\":\"full\"}");
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The activity is started from the application context, outside any task, which Android
        // allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("full", new JSONObject(open.getStringExtra("json")).getString("display"));
        Activity main = host.start(open);
        assertTrue(main instanceof MainActivity);
        assertEquals(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, main.getThemeResId());

        // "stop" reaches MainActivity, whose parseIntent then ends the process (not started here).
        Intent stop = started("{\"type\":\"meto\",\"action\":\"stop\"}");
        assertEquals("stop", new JSONObject(stop.getStringExtra("json")).getString("action"));
        // Other types, or no content, do nothing.
        assertNull(started("{\"type\":\"weather\"}"));
        assertNull(started(null));
        // A broadcast with no extras at all is ignored too.
        host.app().sendBroadcast(new Intent("com.sylavik.action.CLOUD_API"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.app()).getNextStartedActivity());
    }

    @Test
    public void keyDownCommandsPressKeysInFrontScreen() {
        assertNull("no screen in front", started("{\"type\":\"key_down\",\"value\":\"19\"}"));
        MainScreenTest.started(host);
        // Android key codes for up, down, left, right and then left four times; together they
        // leave SettingActivity in front.
        for (int k : new int[]{19, 20, 21, 22, 21, 21, 21, 21}) {
            send("{\"type\":\"key_down\",\"value\":\"" + k + "\"}");
        }
        host.serve();
        assertTrue(host.top() instanceof SettingActivity);
        // The main screen is no longer in front: a BACK command does not reach it.
        send("{\"type\":\"key_down\",\"value\":\"4\"}");
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
