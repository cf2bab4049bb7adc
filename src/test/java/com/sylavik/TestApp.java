package com.sylavik;

import com.sylavik.metotv.RenderApplication;

/** The app as tests run it: exit() is recorded instead of ending the test JVM. */
public class TestApp extends RenderApplication {
    public int exits;

    @Override
    public void exit() {
        exits++;
    }
}
