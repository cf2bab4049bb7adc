package com.sylavik.miracast;

// Calls from a casting service (WFD sink, AirPlay) back to the player activity bound to it.
interface ICallBack {
    void onStateChanged(int state, boolean isAlertShow);
    boolean onActivityViewStatus();
    void notifyConnection(boolean connectionState);
    void notifyConnectionRefused(int code);
}
