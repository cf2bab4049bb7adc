/*
 * A broadcast receiver that lets the base class handle the intent first, then reads a JSON string
 * from the "content" extra. When its "type" is "meto", it starts MainActivity with the whole JSON
 * passed as the "json" extra. Unparsable JSON is logged and dropped.
 */
package com.sylavik.metotv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylavik.CloudApiReceiver;
import com.sylavik.jar.utils.LOG;
import com.sylavik.metotv.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MetoCloudApiReceiver extends CloudApiReceiver {
    public MetoCloudApiReceiver()
    {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        Bundle bundle = intent.getExtras();
        // Intents without a "content" extra, or with no extras at all, are ignored.
        if (bundle == null || !bundle.containsKey("content")) {
            return;
        }
        String content = bundle.getString("content");
        try {
            JSONObject json = new JSONObject(content);
            String type = json.optString("type");
            if (type == null) {
                return;
            }
            // Any other type stops here, including a missing one, because optString yields an
            // empty string.
            if (!type.equals("meto")) {
                return;
            }
            doWork(context, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doWork(Context context, JSONObject json) {
        LOG.D("doWork:"+ json);
        Intent it = new Intent();
        it.setClass(context, MainActivity.class);
        Bundle b = new Bundle();
        b.putString("json", json.toString());
        it.putExtras(b);
        // The receiver's context is not an activity, so a new-task flag is needed to start one.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A failed start is only logged, so the broadcast still completes.
            context.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
