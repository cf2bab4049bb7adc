/*
 * Contract for screens that report foreground state and handle cloud API intents.
 */
package com.sylavik.jar.ui;

import android.content.Context;
import android.content.Intent;

public interface HassBaseActivity
{
    public boolean isActive();
    public void onReceiveCloudApi(Context context, Intent intent);
}
