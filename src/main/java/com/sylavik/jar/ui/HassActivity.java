/*
 * Turns an activity into a screen that tracks whether it is in the foreground and follows a
 * language switch passed in its launch intent. On each resume it registers itself with
 * CloudApiReceiver and marks itself active. It then compares the intent's "lang" extra with
 * TplManager's current language; on a change it stores the new language, reloads templates and
 * restarts itself. onNewIntent keeps the latest intent for that check, and cloud API intents
 * become key-down events.
 */
package com.sylavik.jar.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylavik.CloudApiReceiver;
import com.sylavik.HassApp;
import com.sylavik.cloud.tpl.TplManager;
import com.sylavik.jar.utils.InputDevice;
import com.sylavik.jar.utils.LOG;

// 标准化HASS的UI 层
public class HassActivity extends Activity implements HassBaseActivity
{
    private boolean _isActive;
    private CloudApiReceiver _cloudReceiver;

    @Override
    protected void onPause() {
        super.onPause();
        _isActive = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Store the new intent so the getIntent() call in onResume sees its extras; without this a
        // "lang" sent to a running instance would be ignored.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HassApp.getInstance();
        CloudApiReceiver.setActivity(this);
        _isActive = true;

        TplManager tm = TplManager.getInstance();
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("lang"))
             return;
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;

        String newLang = bundle.getString("lang");
        // An empty "lang" value falls back to "CN".
        if (newLang.length() == 0)
            newLang = "CN";

        LOG.D("NEW LANG="+newLang+", OLD LANG="+tm.getLanguage());
        if (!tm.getLanguage().equals(newLang)) {
            tm.setLanguage(newLang);
            LOG.D("Load New Language="+newLang+", REBOOT");
            TplManager.reload();
            // The restarted instance gets the same intent, but TplManager now holds the new
            // language, so its onResume sees equal values and does not restart again.
            refresh(intent);
        }
    }

    private void refresh(Intent intent) {
        this.finish();
        startActivity(intent);
    }

    @Override
    public boolean isActive() {
        return _isActive;
    }

    @Override
    public void onReceiveCloudApi(Context context, Intent intent)
    {
        LOG.D("HassActiviy::onReceiveCloudApi", intent.toString());
        int keyCode = CloudApiReceiver.getKeyCode(intent);
        // UNKNOWN_KEYVALUE means there is nothing to inject.
        if (keyCode != CloudApiReceiver.UNKNOWN_KEYVALUE)
            InputDevice.sendKeyDown(keyCode);
    }
}
