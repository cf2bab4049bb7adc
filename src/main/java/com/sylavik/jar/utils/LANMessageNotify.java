/*
 * Callback for a finished lookup; sc.serverIp may be null.
 */
package com.sylavik.jar.utils;

/**
 * 数据包回调接口
 */
public interface LANMessageNotify {

    void onServerIp(OutServerIp ip);
}
