/*
 * Tokens for RTSP requests and headers on the control channel. REQUEST_RTSP is the version prefix
 * of a status line, not a method.
 */
package com.sylavik.miracast.data

object RequestType {
    const val REQUEST_RTSP = "RTSP/"

    /**
     * Same text as RTSPServerRequestMethod.REQUEST_OPTIONS.
     */
    const val REQUEST_OPTION = "OPTIONS"

    const val REQUEST_GET_PARAMETER = "GET_PARAMETER"

    const val REQUEST_SET_PARAMETER = "SET_PARAMETER"


    /**----------Request header---------------------------------*/
    const val RTSP_SESSION = "Session"

    const val RTSP_CSEQ = "CSeq"

    const val RTSP_PUBLIC = "Public"

    const val RTSP_MS_MIRACAST_SOURCE = "MSMiracastSource"

    const val RTSP_RANGE = "Range"

    const val RTSP_SERVER_PORT = "server_port"

    const val RTSP_CLOSE = "close"
}
