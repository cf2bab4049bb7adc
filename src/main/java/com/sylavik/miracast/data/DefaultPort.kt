/*
 * Default port numbers for the control and RTSP listeners.
 */
package com.sylavik.miracast.data

object DefaultPort {
    const val DEFAULT_CONTROL_PORT = 7236
    const val DEFAULT_RTSP_PORT = 8236
}
