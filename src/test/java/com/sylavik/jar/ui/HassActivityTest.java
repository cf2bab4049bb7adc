/*
 * Checks template screens built on HassActivity and HassFragmentActivity, and the hidden key
 * sequences that open launcher screens. Screen and FragmentScreen count creations in a static
 * counter and record key codes in a static list, so the tests reset both before use. The
 * TplManager language is static as well, so it is put back to CN after each test. The first test
 * starts each screen with a lang extra and sends key commands through CloudApiReceiver; the second
 * feeds key sequences to SettingWindow and answers its password dialog.
 */
package com.sylavik.jar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sylavik.AppHost;
import com.sylavik.CloudApiReceiver;
import com.sylavik.HassApp;
import com.sylavik.TestApp;
import com.sylavik.cloud.tpl.TplManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Template screens built on the library: language switch, cloud keys and the hidden setting keys. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, qualifiers = "w1280dp-h720dp-land-mdpi")
public class HassActivityTest {
    /**
     * onCreate calls across both screen classes; a restart shows as 2.
     */
    static int created;
    /**
     * Key codes the screens received, in order.
     */
    static final List<Integer> pressed = new ArrayList<>();

    public static class Screen extends HassActivity {
        @Override
        protected void onCreate(android.os.Bundle b) {
            super.onCreate(b);
            created++;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            pressed.add(keyCode);
            // Consumes every key so nothing else handles it.
            return true;
        }
    }

    public static class FragmentScreen extends HassFragmentActivity {
        @Override
        protected void onCreate(android.os.Bundle b) {
            super.onCreate(b);
            created++;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            pressed.add(keyCode);
            return true;
        }
    }

    @After
    public void tearDown() {
        TplManager.getInstance().setLanguage("CN"); // static, outlives this test
    }

    @Test
    public void langExtraSwitchesLanguageAndRestartsOnceAndCloudKeysArePressed() {
        for (Class<? extends Activity> cls : List.of(Screen.class, FragmentScreen.class)) {
            TplManager.getInstance().setLanguage("CN");
            created = 0;
            AppHost host = new AppHost();
            // The EN extra sets the language, saves it as tplLang and restarts the screen once:
            // two creations, one activity left.
            host.start(new Intent(host.app(), cls).putExtra("lang", "EN"));
            assertEquals(cls.getName(), "EN", TplManager.getInstance().getLanguage());
            assertEquals("EN", HassApp.getParam("tplLang"));
            assertEquals(2, created);
            assertEquals(1, host.activities.size());
            Activity top = host.top();
            assertTrue(((HassBaseActivity) top).isActive());

            // Cloud commands act on the activity set in HassApp.
            HassApp.setActivity(top);
            pressed.clear();
            // key_down with value 21 arrives as DPAD_LEFT; a command of another type adds no key.
            Intent cmd = new Intent().putExtra("content", "{\"type\":\"key_down\",\"value\":\"21\"}");
            new CloudApiReceiver().onReceive(top, cmd);
            new CloudApiReceiver().onReceive(top, new Intent().putExtra("content", "{\"type\":\"other\"}"));
            // Idles the main looper so the key posted there reaches the screen before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(KeyEvent.KEYCODE_DPAD_LEFT), pressed);
        }
    }

    /**
     * Feeds each code to SettingWindow and returns the result of the last call only.
     */
    static boolean keys(int... codes) {
        boolean shown = false;
        for (int c : codes) shown = SettingWindow.showSetting(c);
        return shown;
    }

    /**
     * Types the password into the first EditText of the latest dialog, confirms it, and returns
     * the next started activity, or null if none started.
     */
    static Intent enterPassword(String pwd) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView()).setText(pwd);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(HassApp.getInstance()).getNextStartedActivity();
    }

    /**
     * Depth-first search returning the first EditText found, or null.
     */
    static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = find(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void settingKeysAskForPasswordAndStartLauncherScreens() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        HassApp.setActivity(screen);
        HassApp.saveParam("settingPwd", "2468");
        final int U = KeyEvent.KEYCODE_DPAD_UP, D = KeyEvent.KEYCODE_DPAD_DOWN,
                L = KeyEvent.KEYCODE_DPAD_LEFT, R = KeyEvent.KEYCODE_DPAD_RIGHT;

        // UDLR followed by four L shows the password dialog; the right password starts
        // SettingActivity.
        assertTrue(keys(U, D, L, R, L, L, L, L));
        Intent setting = enterPassword("2468");
        assertEquals(new ComponentName("com.sylavik.cloudlauncher", "com.sylavik.cloudlauncher.activity.SettingActivity"),
                setting.getComponent());

        // a press 3-10 s after the last one (the dialog took long) is dropped but restarts the timer: BACK goes first
        final int B = KeyEvent.KEYCODE_BACK;
        assertTrue(keys(B, U, D, L, R, L, L, L, L));
        // A wrong password starts nothing and shows a toast.
        assertNull(enterPassword("1111"));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

        // The non-short-circuit & runs both calls: UDLR plus three R does not show yet, a fourth R
        // does, and that sequence starts MessageActivity with no password asked.
        assertTrue(!keys(B, U, D, L, R, R, R, R) & keys(R));
        assertEquals("com.sylavik.cloudlauncher.activity.MessageActivity",
                shadowOf(HassApp.getInstance()).getNextStartedActivity().getComponent().getClassName());
    }
}
