/*
 * Callback that HttpServer invokes with the full request URI when a mobile client requests a
 * meto-connect path.
 */
package com.sylavik.common.httpserver;

public interface IClientConnectListener {
    void onClientConnected(String clientName);
}
