/*
 * Tracks D-pad presses as one-letter codes and clears the recorded sequence when more than 2000 ms
 * pass between presses; filter returns false on every path.
 */
package com.sylavik.metotv.util;

import android.text.TextUtils;
import android.view.KeyEvent;

public class KeyMaskUtil {
    private long mLastKeyDownTime = 0;
    private String mCurPressMask;
    private String mKeyMask;

    public KeyMaskUtil(String mask){
        this.mKeyMask = mask;
    }

    /*
        return true keycode will be consumed , false it won't.
    */
    public boolean filter(int keyCode){

        long time = System.currentTimeMillis();

        String curKeyVal = keyValueMapByCode(keyCode);

        // Only the first key after an empty sequence is stored. A later press within 2000 ms
        // leaves it unchanged, and a later press after a longer gap resets it to empty.
        if (TextUtils.isEmpty(mCurPressMask)) {
            mCurPressMask = curKeyVal;
        }else{
            if (time - mLastKeyDownTime > 2000) {
                //超过两秒
                mCurPressMask = "";
            }
        }

        mLastKeyDownTime = time;


        return false;
    }

    /**
     * Keys other than the four arrows map to the empty string.
     */
    private String keyValueMapByCode(int keyCode){
        String val = "";
        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_UP:
                val = "u";
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                val = "d";
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                val = "l";
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                val = "r";
                break;
        }

        return val;
    }
}
