/*
 * Runs the whole app for a manual look rather than checking anything. It builds a StartActivity
 * launch intent from the extras property and lets AppHost start it. It then sends key codes while
 * pumping the main looper in real time. Finally it reports the top activity through its visible
 * texts and a fixed-size 1280x720 picture.
 */
package com.sylavik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apple.dnssd.DNSSD;
import com.sylavik.metotv.activity.StartActivity;
import com.sylavik.metotv.util.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

/**
 * The start command (README): starts the app as Android does, with -Dextras="k=v,k=v" on the launch intent (a value may hold commas, e.g. JSON),
 * feeds -Dkeys=19,20,... to the top activity, runs -Dseconds=N, then prints the top activity's visible texts and
 * saves its picture to target/screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void run() throws Exception {
        // Robolectric's log output goes to the console, so app logs appear while the app runs.
        ShadowLog.stream = System.out;
        AppHost host = new AppHost();
        // The local address and mDNS binding are pinned to loopback, so nothing is announced on
        // the real network.
        WifiManager.setLocalIPAddress(InetAddress.getByName("127.0.0.1"));
        DNSSD.setBindAddress(InetAddress.getByName("127.0.0.1"));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(host.app(), StartActivity.class);
        // Splits only at commas followed by an identifier and '='. So a=1,cfg={"x":1,"y":2} gives
        // a=1 and cfg with its inner comma kept, since "y" starts with a quote.
        for (String kv : System.getProperty("extras", "").split(",(?=[A-Za-z_]\\w*=)")) {
            int eq = kv.indexOf('=');
            // Pieces with no '=' or starting with '=' are skipped, and every value is put as a
            // String.
            if (eq > 0) intent.putExtra(kv.substring(0, eq).trim(), kv.substring(eq + 1));
        }
        host.start(intent);
        long seconds = Long.parseLong(System.getProperty("seconds", "20"));
        String keys = System.getProperty("keys", "");
        if (!keys.isEmpty()) {
            // A six-second head start lets the start screen settle before keys are sent; each key
            // is then followed by 300 ms.
            host.pump(6000);
            for (String k : keys.split(",")) {
                host.key(Integer.parseInt(k.trim()));
                host.pump(300);
            }
        }
        host.pump(seconds * 1000);
        Activity top = host.top();
        System.out.println("=== top activity: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // The decor view is measured and laid out at exactly 1280x720, so the picture always has
        // that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bmp = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screen.png");
        try (FileOutputStream fo = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        System.out.println("=== picture: " + out.getAbsolutePath());
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are not printed, and a view that is not VISIBLE ends the walk for its whole
        // subtree.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("=== text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
