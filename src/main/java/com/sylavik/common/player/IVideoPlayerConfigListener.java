/*
 * Callback pair for reporting a player setup outcome, either plain success or an error message.
 */
package com.sylavik.common.player;

public interface IVideoPlayerConfigListener {
    void onSuccess();

    void onError(String error);
}
