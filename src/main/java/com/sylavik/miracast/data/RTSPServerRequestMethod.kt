/*
 * Integer error codes 1 to 3, each one more than the last, plus RTSP method names as they appear
 * in request lines.
 */
package com.sylavik.miracast.data

object RTSPServerRequestMethod {
    const val PROCESS_REQUEST_ERROR = 1
    const val PARSE_REQUEST_ERROR = PROCESS_REQUEST_ERROR + 1
    const val BUFFER_EMPTY = PARSE_REQUEST_ERROR + 1
    const val REQUEST_OPTIONS = "OPTIONS"
    const val REQUEST_DESCRIBE = "DESCRIBE"
    const val REQUEST_SETUP = "SETUP"
    const val REQUEST_PLAY = "PLAY"
    const val REQUEST_PAUSE = "PAUSE"
    const val REQUEST_TEARDOWN = "TEARDOWN"
}
