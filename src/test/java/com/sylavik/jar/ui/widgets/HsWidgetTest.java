/*
 * Renders the library's image, weather and list widgets and its notice popup inside a plain
 * activity on a 1280x720 mdpi screen, with a local cloud stub answering their HTTP requests. Each
 * test builds a widget on the shared FrameLayout and calls display with a box given in per mille
 * of the screen. It then checks the views and colours, and through draw the painted pixels.
 * waitFor lets background fetches land by sleeping and draining the main looper in turns, so
 * assertions run only after the widgets' posted callbacks are handled. The stub is started before
 * each test and stopped after it.
 */
package com.sylavik.jar.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavik.HassApp;
import com.sylavik.TestApp;
import com.sylavik.jar.R;
import com.sylavik.jar.net.HassWeather;
import com.sylavik.jar.ui.NoticePopWnd;
import com.sylavik.jar.utils.DisplayUtil;
import com.sylavik.stub.CloudServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The library's template widgets and popup on a 1280x720 screen, fed by the hotel cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HsWidgetTest {
    static final String UUID = "6f1c2a9e-0b1d-4c3e-9a57-2d8e4b7c1a01";
    /**
     * Answers the widgets' requests from files under stubs/cloud-data; port 0 in setUp lets it
     * bind a free port, which getServer then reports.
     */
    CloudServerStub cloud;
    Activity screen;
    FrameLayout parent;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServerStub(0, new File("stubs/cloud-data"));
        cloud.start();
        DisplayUtil.getAndroiodScreenProperty(); // its screen size cache outlives the app of an earlier test
        // Saved before any widget exists, because the weather widget's request goes to this server
        // and carries this uuid, as the weather test checks.
        HassApp.saveParam("server", cloud.getServer());
        HassApp.saveParam("uuid", UUID);
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(screen);
        screen.setContentView(parent);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s). After each sleep it drains the main looper
     * so that results posted to it by background threads get applied. The final check fails the
     * test with "in time" if done is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("in time", done.getAsBoolean());
    }

    /**
     * Measures and lays out the whole window at exactly 1280x720 and draws it into a fresh bitmap,
     * because nothing lays out or paints by itself here; with the native graphics mode the pixels
     * read back are the ones the views really paint.
     */
    Bitmap draw() {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bmp = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        return bmp;
    }

    @Test
    public void imageIsScaledIntoItsPerMilleBox() throws Exception {
        // The test writes its own image so its size is known: 4x2 pixels of solid red.
        File png = new File(screen.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream fo = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        HsWidgetImage w = new HsWidgetImage(screen, parent);
        w.setImage(png.getPath());
        // On 1280x720 the box 100,100,250,500 becomes left 128, top 72, 320 wide (250 per mille of
        // 1280) and 360 high (500 per mille of 720); the 4x2 image is stretched to exactly that,
        // so its 2:1 ratio is not kept.
        w.display(100, 100, 250, 500);

        assertEquals(w, parent.getChildAt(0));
        Bitmap shown = ((BitmapDrawable) ((ImageView) w.findViewById(R.id.iv_main)).getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(360, shown.getHeight());
        Bitmap s = draw();
        // Pixels 2 in from the box's top-left corner and 3 in from its bottom-right are red, while
        // points just past the 320-pixel right edge and the 360-pixel bottom edge are not.
        assertEquals(Color.RED, s.getPixel(128 + 2, 72 + 2));
        assertEquals(Color.RED, s.getPixel(128 + 317, 72 + 357));
        assertTrue(s.getPixel(128 + 322, 72 + 180) != Color.RED && s.getPixel(128 + 160, 72 + 362) != Color.RED);
        // Each entry in /proc/self/fd links to a file this process holds open, so none may resolve
        // to the PNG once setImage has read it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("image file left open", png.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void weatherComesFromTheHotelServer() throws Exception {
        HsWidgetWeather w = new HsWidgetWeather(screen, parent);
        // #00FF00 is Color.GREEN, which the description's text colour must match below.
        w.setFontColor("#00FF00");
        // The box 500,0,400,300 per mille is 640,0 and 512x216 pixels on this screen, so the pixel
        // checked at 640+128, 108 is the middle of the widget's left half.
        w.display(500, 0, 400, 300);
        TextView temp = w.findViewById(R.id.tv_weather_temp);
        TextView desc = w.findViewById(R.id.tv_weather_desc);
        // The temperature view stays empty until the forecast has arrived and been applied on the
        // main looper.
        waitFor(() -> temp.getText().length() > 0);

        assertEquals("15～ 24℃", temp.getText().toString());
        assertEquals("Sunny", desc.getText().toString());
        assertEquals(Color.GREEN, desc.getCurrentTextColor());
        assertTrue(cloud.requests().contains("GET /cloudos/tools/weather.php?uuid=" + UUID));
        // a second fetch, as HassWeatherClient makes for a zone set on the cloud, replaces the forecast
        HassWeather again = new HassWeather();
        again.setZoneID("101210101");
        assertEquals(2, again.weathers.size());
        // the icon (weather_qing, sunny: solid 0xFFC800) fills the left half
        assertEquals(0xFFFFC800, draw().getPixel(640 + 128, 108));

        // a server error (no weather for this uuid) neither crashes nor shows a forecast
        HassApp.saveParam("uuid", "no-such-room");
        // Only the saved uuid differs, so the stub has no weather for this widget's request and
        // answers with an error.
        HsWidgetWeather none = new HsWidgetWeather(screen, parent);
        none.display(0, 0, 400, 300);
        TextView noneDesc = none.findViewById(R.id.tv_weather_desc);
        TextView noneTemp = none.findViewById(R.id.tv_weather_temp);
        waitFor(() -> noneTemp.getText().length() > 0);
        assertEquals("", noneDesc.getText().toString());
        // Even on failure the temperature view gets some text, which is what the wait above waits
        // for, but that text holds no digit.
        assertFalse(noneTemp.getText().toString().matches(".*\\d.*"));
    }

    @Test
    public void listPagesThroughTheServerTable() throws Exception {
        HsWidgetListShow list = new HsWidgetListShow(screen, parent);
        // The header's 80 and the body's 50 show up below as heights of 57 and 36 pixels, which
        // match 80 and 50 per mille of the 720-pixel height (57.6 cut to 57, and exactly 36).
        list.setHeaderText(40, 80, "#00FF00");
        list.setBodyText(30, 50, "#FFFF00");
        boolean[] loaded = {false};
        // The notify callback is how the test learns that the table fetched from setDataUrl has
        // been loaded.
        list.setNotify(() -> loaded[0] = true);
        list.display(0, 0, 600, 1000);
        list.setDataUrl("http://" + cloud.getServer() + "/media/list.json");
        waitFor(() -> loaded[0]);

        LinearLayout header = list.findViewById(R.id.listview_header);
        assertEquals(3, header.getChildCount());
        TextView title = (TextView) header.getChildAt(2);
        assertEquals("Hours", title.getText().toString());
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        assertEquals(57, header.getLayoutParams().height);
        // Two pages, holding 10 rows and then 2, mean a table of 12 rows at 10 rows a page.
        assertEquals(2, list.getPageCount());
        assertEquals(0, list.getCurrPage());
        ListView lv = list.findViewById(R.id.listview);
        assertEquals(10, lv.getAdapter().getCount());
        // A ListView creates its row views only during layout, so the window is drawn before the
        // first row is read.
        draw();
        TextView cell = (TextView) ((ViewGroup) lv.getChildAt(0)).getChildAt(0);
        assertEquals("Breakfast", cell.getText().toString());
        assertEquals(Color.YELLOW, cell.getCurrentTextColor());
        assertEquals(36, lv.getChildAt(0).getHeight());

        // nextPage and prePage return the new page index and stop at the ends: on page 1 of 2
        // nextPage stays at 1, and on page 0 prePage stays at 0.
        assertEquals(1, list.nextPage());
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(1, list.nextPage());
        assertEquals(0, list.prePage());
        assertEquals(0, list.prePage());
        // With a flip time of 5, moving the main looper clock on by 5 seconds turns to the next
        // page.
        list.setFlipTime(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, list.getCurrPage());
        // Each adapter item is a JSONArray of cells; item 1 of page 1 is the table's twelfth row.
        assertEquals("Front desk", ((org.json.JSONArray) lv.getAdapter().getItem(1)).get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, list.getCurrPage()); // after the last page the flip starts again
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-xhdpi")
    public void listTextSizesArePixelsOnADenseScreen() throws Exception {
        HsWidgetListShow list = new HsWidgetListShow(screen, parent);
        // The table JSON is given directly, with no server and no setHeaderText or setBodyText, so
        // the sizes checked are the widget's own.
        list.setData("{\"rows\":[[\"Service\"],[\"Spa\"]]}");
        TextView title = (TextView) ((LinearLayout) list.findViewById(R.id.listview_header)).getChildAt(0);
        // Even at xhdpi the header text size equals pct2px_h(30) in pixels, within half a pixel,
        // so it is not multiplied again by the screen density.
        assertEquals(DisplayUtil.pct2px_h(30), title.getTextSize(), 0.5f);
        ListView lv = list.findViewById(R.id.listview);
        // getView is called with no recycled view to build row 0 without laying out the list.
        ViewGroup row = (ViewGroup) lv.getAdapter().getView(0, null, lv);
        assertEquals(DisplayUtil.pct2px_h(23), ((TextView) row.getChildAt(0)).getTextSize(), 0.5f);
    }

    @Test
    public void noticePopupIsCentredAndCloses() {
        // The popup is already showing once it is constructed, with no separate show call.
        NoticePopWnd pop = new NoticePopWnd(parent, screen, "title", "");
        assertTrue(pop.popupWindow.isShowing());
        View decor = pop.popupWindow.getContentView().getRootView();
        assertEquals(Gravity.CENTER, ((WindowManager.LayoutParams) decor.getLayoutParams()).gravity);
        pop.popupWindow.getContentView().findViewById(R.id.btn_dismiss).performClick();
        assertFalse(pop.popupWindow.isShowing());

        NoticePopWnd outside = new NoticePopWnd(parent, screen, "title", "");
        View decor2 = outside.popupWindow.getContentView().getRootView();
        // A touch outside the window, sent to the popup's own root view, closes it as the dismiss
        // button did.
        decor2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(outside.popupWindow.isShowing());
    }
}
