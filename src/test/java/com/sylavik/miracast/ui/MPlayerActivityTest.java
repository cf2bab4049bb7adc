/*
 * Drives MPlayerActivity through Robolectric, with the binding to WFDSinkService answered by an
 * in-test binder that only records the callback the screen registers. Each test opens the screen
 * with open(). It then calls surfaceCreated by hand on every callback of Robolectric's fake
 * surface holder and idles the main looper so the player can prepare and start on the RTSP source
 * registered for it. The first test follows playback through BACK and the deny button to the
 * delayed close. The second destroys the screen through its lifecycle and checks that the media
 * player underneath ended.
 */
package com.sylavik.miracast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.sylavik.TestApp;
import com.sylavik.jar.utils.LOG;
import com.sylavik.miracast.ICallBack;
import com.sylavik.miracast.ICommonInterface;
import com.sylavik.miracast.R;
import com.sylavik.miracast.dialog.LottieAlertDialog;
import com.sylavik.miracast.services.WFDSinkService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** The Miracast player screen against a stand-in of the sink service's binder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the callback passed to registerCallback; it stays null until the binding is delivered,
     * and JUnit gives each test a fresh instance.
     */
    private final ICallBack[] registered = new ICallBack[1];

    /**
     * Runs after every test, passed or failed, so the process-wide logging setting does not leak
     * into the next test.
     */
    @After
    public void tearDown() {
        // the playing screen turns debug logging off for the whole process
        LOG.initTag(true);
    }

    private ActivityController<MPlayerActivity> open() {
        // Any bindService for WFDSinkService gets this binder in its connection, with no real
        // service started.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WFDSinkService.class),
                new ICommonInterface.Stub() {
                    @Override
                    public void registerCallback(ICallBack cb) {
                        registered[0] = cb;
                    }
                });
        // setup() takes the activity through create, start and resume.
        ActivityController<MPlayerActivity> c = Robolectric.buildActivity(MPlayerActivity.class).setup();
        // Runs the work setup left queued on the main thread, so the binding has been delivered by
        // the time the tests read registered[0].
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void playsTheLocalRelayAndClosesWhenDenied() throws Exception {
        // Duration 60000 ms and preparation delay 0 ms, so the shadow player can open this URL and
        // finishes preparing as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://localhost:8236"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MPlayerActivity a = open().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue("the screen registers its callback with the sink service", registered[0] != null);

        SurfaceView surface = a.findViewById(R.id.surface_player);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
        // Lets the player created on surfaceCreated prepare and start.
        shadowOf(Looper.getMainLooper()).idle();
        IMediaPlayer player = a.getMMediaPlayer();
        assertEquals("rtsp://localhost:8236", player.getDataSource());
        // Reads the player's private option map; its keys have the form number:name, as the
        // assertions below use them.
        Field f = player.getClass().getDeclaredField("mOptions");
        f.setAccessible(true);
        Map<?, ?> options = (Map<?, ?>) f.get(player);
        assertEquals("tcp", options.get("1:rtsp_transport"));
        assertEquals("0", options.get("4:packet-buffering"));
        assertEquals("1", options.get("4:mediacodec-avc"));
        // prepared: the allow/deny panel shows while the stream plays
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_permit).getVisibility());
        assertTrue(player.isPlaying());

        // BACK once only warns, twice within 2 s exits the app
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, ((TestApp) app).exits);
        // Sent straight after the first, well inside the 2 s window.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, ((TestApp) app).exits);

        // deny: error dialog, the sink service stopped, the screen closes 3 s later
        a.findViewById(R.id.buttonCancelx).performClick();
        // Runs the queued dialog and stopService work triggered by the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LottieAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Takes the earliest stopService intent recorded by Robolectric.
        assertEquals(WFDSinkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The close is posted with a delay, so nothing has finished yet.
        assertFalse(a.isFinishing());
        // Moves the paused looper's clock on 3 s, which runs the delayed close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(a.isFinishing());
        assertNull(a.getMMediaPlayer());
    }

    @Test
    public void closedByTheSystemTheScreenReleasesThePlayer() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://localhost:8236"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // Keeps a handle on the framework player as Robolectric creates it, so its shadow can
        // still be read after the screen drops its own reference.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> created[0] = mp);
        ActivityController<MPlayerActivity> c = open();
        SurfaceView surface = c.get().findViewById(R.id.surface_player);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().getMMediaPlayer().isPlaying());

        // destroyed without the shutdown path (rotation, the system finishing it)
        c.pause().stop().destroy();
        // END is the shadow's state after release(), so the screen released the player on destroy.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
    }
}
