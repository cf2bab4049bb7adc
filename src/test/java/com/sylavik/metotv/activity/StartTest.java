/*
 * Launches StartActivity with only a room number and checks that it hands over to MainActivity.
 * The test then checks the room title and decodes the QR image with ZXing to compare its URL.
 */
package com.sylavik.metotv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sylavik.AppHost;
import com.sylavik.TestApp;
import com.sylavik.common.httpserver.HttpServerProxy;
import com.sylavik.metotv.R;
import com.sylavik.metotv.util.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @After
    public void tearDown() {
        HttpServerProxy.stopLocalWebServer();
    }

    @Test
    public void launchWithRoomShowsMainScreenWithQrCode() throws Exception {
        // Fixing the local address makes the IP in the QR URL predictable.
        WifiManager.setLocalIPAddress(InetAddress.getByName("127.0.0.1"));
        AppHost host = new AppHost();
        Intent launch = new Intent(host.app(), StartActivity.class).putExtra("room_no", "101");
        host.start(launch);
        // Runs the host for three seconds so the handover to MainActivity can finish.
        host.pump(3000);

        MainActivity main = host.find(MainActivity.class);
        assertNotNull("StartActivity hands over to MainActivity", main);
        assertEquals("ROOM 101", ((TextView) main.findViewById(R.id.tv_tvset)).getText().toString());
        ImageView qr = main.findViewById(R.id.iv_rcode_check);
        // Copies the drawable's pixels into an ARGB array, the input that RGBLuminanceSource
        // expects.
        Bitmap bmp = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        // Every part of the URL is fixed except the port after the second IP, which may be any
        // number.
        assertTrue(text, text.matches(
                "http://127\\.0\\.0\\.1:9543/meto/meto-connect\\.html\\?ip=127\\.0\\.0\\.1:\\d+&name=101&uuid=7f000001"));
    }
}
