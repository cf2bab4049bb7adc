/*
 * Shows one pushed picture at a time and reports its state to BaseActivity's RenderMediaListener.
 * open reads the item from the intent and reports a transition. For a file: URL it shows the file
 * at once. For any other URL it starts a GetImageTask, whose callbacks hop to the UI thread and
 * call show. show decodes the picture and reports start, or finishes the screen when there is
 * nothing to show. onDestroy stops the download, deletes the downloaded file and reports a stop,
 * unless a new DLNA item set replaced.
 */
package com.sylavik.metotv.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.sylavik.dlna.dmr.MetoGenaEventBrocastFactory;
import com.sylavik.dlna.dmr.RenderMediaListener;
import com.sylavik.jar.utils.BitmapUtil;
import com.sylavik.metotv.R;
import com.sylavik.metotv.base.BaseActivity;
import com.sylavik.metotv.center.DlnaMediaModel;
import com.sylavik.metotv.center.DlnaMediaModelFactory;
import com.sylavik.metotv.util.FileHelper;
import com.sylavik.metotv.util.GetImageTask;

import java.io.File;

/**
 * Shows the picture RenderPlayerService pushed: an http(s) picture is downloaded to the files dir
 * first, a file: one is read in place. Stop closes it, as does a new DLNA item.
 */
public class ImageActivity extends BaseActivity implements MetoGenaEventBrocastFactory.IGenaEventListener {
    private static final String TAG = "ImageActivity";

    private MetoGenaEventBrocastFactory genaEventBrocastFactory;
    /**
     * The running download, if any; it is stopped before the next item opens and when the screen
     * is destroyed.
     */
    private GetImageTask imageTask;
    /**
     * Path of the latest download target; onDestroy deletes the file at this path.
     */
    private String downloadPath;
    /**
     * Set by onDLNAReconnect so that onDestroy does not report a stop over the item that took
     * over.
     */
    private boolean replaced = false;

    @Override
    public String getActivityName() {
        return "ImageActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        // Both listeners are registered before open, so a stop command already reaches onCommand
        // while a picture is still downloading.
        registerDLNAListener();
        genaEventBrocastFactory = new MetoGenaEventBrocastFactory(this);
        genaEventBrocastFactory.register(this);
        open();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The previous item's download is stopped before open starts the next one.
        if (imageTask != null) {
            imageTask.stop();
        }
        open();
    }

    @Override
    protected void onDestroy() {
        genaEventBrocastFactory.unregister();
        unregisterDlnaListener();
        if (imageTask != null) {
            imageTask.stop();
        }
        if (downloadPath != null) {
            FileHelper.deleteFile(downloadPath);
        }
        RenderMediaListener listener = getRenderMediaListener();
        // When a new item replaced this screen, reporting a stop here would reset the new item's
        // state, so it is skipped.
        if (!replaced && listener != null) {
            listener.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onDLNAReconnect() {
        // Only records the takeover; onDestroy reads the flag.
        replaced = true;
        super.onDLNAReconnect();
    }

    private void open() {
        DlnaMediaModel mediaModel = DlnaMediaModelFactory.createFromIntent(getIntent());
        String url = mediaModel.getUrl();
        Log.e(TAG, "open [" + mediaModel.getTitle() + "] " + url);
        RenderMediaListener listener = getRenderMediaListener();
        if (listener != null) {
            // Only a transition is reported here; start follows in show, once a picture is
            // actually on screen.
            listener.transition();
        }
        if (url.startsWith("file:")) {
            show(Uri.parse(url).getPath());
            return;
        }
        // Each download gets its own name, "img_" followed by the current milliseconds, under the
        // dlnaImage folder of the files dir.
        downloadPath = FileHelper.getFileRoot(this, "dlnaImage") + File.separator + "img_" + System.currentTimeMillis();
        imageTask = new GetImageTask(url, new GetImageTask.ImageListener() {
            @Override
            public void onFailure() {
                // Passing null sends show straight to its finish path.
                runOnUiThread(() -> show(null));
            }

            @Override
            public void onSuccess(String path) {
                runOnUiThread(() -> show(path));
            }
        }, downloadPath);
        imageTask.start();
    }

    /**
     * A picture that cannot be read reports a stop and closes the screen.
     */
    private void show(String path) {
        // A download that completes after the screen began closing is dropped here.
        if (isFinishing()) {
            return;
        }
        // A null path skips decoding, so a failed download and an unreadable file end the same
        // way.
        Bitmap bitmap = path == null ? null : BitmapUtil.getLocalBitmap(path, 1, 1920, 1080);
        if (bitmap == null) {
            Log.e(TAG, "no picture from " + path);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.dlna_image)).setImageBitmap(bitmap);
        RenderMediaListener listener = getRenderMediaListener();
        if (listener != null) {
            // Start is reported only after the bitmap is set.
            listener.start();
        }
    }

    @Override
    public void onCommand(String cmd, int position) {
        // Only stop is acted on; play, pause and seek have no meaning for a still picture.
        if (MetoGenaEventBrocastFactory.CMD_STOP.equals(cmd)) {
            finish();
        }
    }
}
