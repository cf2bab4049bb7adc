package com.sylavik.metotv.music;

import com.sylavik.metotv.R;
import com.sylavik.metotv.video.VideoActivity;

/**
 * Plays pushed audio as VideoActivity plays video, with the title on screen and no picture.
 */
public class MusicActivity extends VideoActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music;
    }

    @Override
    public String getActivityName() {
        return "MusicActivity";
    }
}
