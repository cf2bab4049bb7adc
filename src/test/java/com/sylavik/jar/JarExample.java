/*
 * Renders an example template screen with an image, weather and list widget fed by a local cloud
 * stub, and writes it to target/jar-example.png. The test starts the stub, saves its server and a
 * uuid as app params, and builds ExampleScreen. It then idles the main looper until the list has
 * notified and the weather temperature shows text, or the time runs out. Finally it lays the decor
 * view out at 1280x720 and draws it into a bitmap, with native graphics mode so real pixels are
 * produced.
 */
package com.sylavik.jar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylavik.HassApp;
import com.sylavik.jar.ui.HassActivity;
import com.sylavik.jar.ui.widgets.HsWidgetImage;
import com.sylavik.jar.ui.widgets.HsWidgetListShow;
import com.sylavik.jar.ui.widgets.HsWidgetWeather;
import com.sylavik.stub.CloudServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The library's example (README): a template screen with an image, weather and list widget fed by the hotel cloud
 * stand-in (started here on a free 127.0.0.1 port), saved to target/jar-example.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JarExample {
    /**
     * Set by the list widget's notify callback; the test loop reads it to know when the list has
     * its data.
     */
    static boolean listLoaded;

    /** A template screen: widgets are placed in per-mille of the screen. */
    public static class ExampleScreen extends HassActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(Color.rgb(16, 32, 64));
            setContentView(root);

            HsWidgetImage image = new HsWidgetImage(this, root);
            // Path relative to the working directory, inside the same data folder the stub serves.
            image.setImage(new File("stubs/cloud-data/media/bg.png").getAbsolutePath());
            image.display(30, 60, 420, 560);

            HsWidgetWeather weather = new HsWidgetWeather(this, root);
            weather.setFontColor("#FFFFFF");
            weather.display(500, 40, 460, 250);

            HsWidgetListShow list = new HsWidgetListShow(this, root);
            list.setHeaderText(40, 70, "#FFC800");
            list.setBodyText(30, 40, "#FFFFFF");
            list.setNotify(() -> listLoaded = true);
            list.display(500, 330, 470, 640);
            // The URL is built from the saved server param, so it reaches the stub only because
            // run() saves that param before the screen is built.
            list.setDataUrl("http://" + HassApp.getServer() + "/media/list.json");
            list.setFlipTime(10);
        }
    }

    @Test
    public void run() throws Exception {
        // Passing 0 as the first argument is what the usual test setup does; getServer() then
        // gives the address saved below.
        CloudServerStub cloud = new CloudServerStub(0, new File("stubs/cloud-data"));
        cloud.start();
        try {
            HassApp.saveParam("server", cloud.getServer());
            HassApp.saveParam("uuid", "6f1c2a9e-0b1d-4c3e-9a57-2d8e4b7c1a01");
            ExampleScreen screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
            TextView temp = screen.findViewById(R.id.tv_weather_temp);
            // At most 500 rounds of 20 ms, about 10 s; each round idles the main looper so that
            // posted results reach the widgets.
            for (int i = 0; i < 500 && !(listLoaded && temp.getText().length() > 0); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = screen.getWindow().getDecorView();
            // Measures and lays out at exactly 1280x720 before drawing, since the screen's view is
            // never shown on a display.
            root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1280, 720);
            Bitmap bmp = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File out = new File("target/jar-example.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream fo = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
            }
            System.out.println("=== weather: " + temp.getText() + ", list loaded: " + listLoaded);
            System.out.println("=== picture: " + out.getAbsolutePath());
        } finally {
            cloud.stop();
        }
    }
}
