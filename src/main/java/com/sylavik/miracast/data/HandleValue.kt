/*
 * Enumerates event kinds for connection, tethering, video layout, loading and shutdown, with names
 * only and no attached data.
 */
package com.sylavik.miracast.data

enum class HandleValue {
    VIDEO_SIZE_CHANGE,
    SHUTDOWN,
    CONNECT_ERROR,
    ENABLE_TETHERING,
    ENABLE_TETHERED,
    NETWORK_TYPE,
    CLIENT_CONNECTED,
    AUTH_CONNECTION,
    FINISHED,
    VIDEO_FULLSCREEN,
    SHUTDOWN_WITHOUT_SHOW,
    HIDE_LOADING
}
