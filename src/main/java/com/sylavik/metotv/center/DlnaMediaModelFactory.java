package com.sylavik.metotv.center;

import android.content.Intent;

/**
 * Carries a DlnaMediaModel in intent extras.
 */
public class DlnaMediaModelFactory {
    public static final String PARAM_TITLE = "dlna_media_title";
    public static final String PARAM_URL = "dlna_media_url";
    public static final String PARAM_OBJECT_CLASS = "dlna_media_object_class";

    public static void pushMediaModelToIntent(Intent intent, DlnaMediaModel mediaModel) {
        intent.putExtra(PARAM_TITLE, mediaModel.getTitle());
        intent.putExtra(PARAM_URL, mediaModel.getUrl());
        intent.putExtra(PARAM_OBJECT_CLASS, mediaModel.getObjectClass());
    }

    /**
     * Missing extras come back as "".
     */
    public static DlnaMediaModel createFromIntent(Intent intent) {
        DlnaMediaModel mediaModel = new DlnaMediaModel();
        String title = intent.getStringExtra(PARAM_TITLE);
        String url = intent.getStringExtra(PARAM_URL);
        String objectClass = intent.getStringExtra(PARAM_OBJECT_CLASS);
        mediaModel.setTitle(title != null ? title : "");
        mediaModel.setUrl(url != null ? url : "");
        mediaModel.setObjectClass(objectClass != null ? objectClass : "");
        return mediaModel;
    }
}
