/*
 * Collects the literal text fragments used to build RTSP messages for a Wi-Fi Display session:
 * method names, status and header lines, and parameter names paired with a reply line. Complete
 * lines end in CRLF. Prefixes such as CSeq, client RTP ports and the audio and video format keys
 * end in a colon and space with no line end, so the caller must append a value and RESPONSE_RN.
 */
package com.sylavik.miracast.data

object ExchangeMsg {
    // Request message
    const val RESPONSE_METHOD_PLAY = "PLAY"
    /**
     * The method constants are bare words with no spaces or line end.
     */
    const val RESPONSE_METHOD_PAUSE = "PAUSE"
    const val RESPONSE_METHOD_SETUP = "SETUP"
    const val RESPONSE_METHOD_TEARDOWN = "TEARDOWN"
    /**
     * This is a full header line including its CRLF.
     */
    const val RESPONSE_USER_AGENT = "User-Agent: stagefright/1.2 (Linux;Android 5.1)\r\n"

    // Response message
    const val RESPONSE_OK = "RTSP/1.0 200 OK\r\n"
    /**
     * This is a prefix only. For example, "CSeq: " + 3 + "\r\n" gives "CSeq: 3\r\n".
     */
    const val RESPONSE_CSEQ = "CSeq: "
    const val RESPONSE_WFD_CLIENT_RTP_PORTS = "wfd_client_rtp_ports: "
    const val RESPONSE_REQUIRE = "Require: org.wfa.wfd1.0\r\n"
    /**
     * A bare CRLF; a second one after the last header ends an RTSP header block.
     */
    const val RESPONSE_RN = "\r\n"
    /**
     * Unlike the other prefixes, this has no trailing space or line end, so the spacing and the
     * session id are left to the caller.
     */
    const val RESPONSE_SESSION = "Session:"

    /**
     * Each plain name is a parameter key. Its _VALUE partner is the complete reply line, which
     * starts with that same key and a colon.
     */
    const val RESPONSE_INTEL_FRIENDLY_NAME = "intel_friendly_name"
    const val RESPONSE_INTEL_FRIENDLY_NAME_VALUE = "intel_friendly_name: metrocast\r\n"
    const val RESPONSE_INTEL_SINK_DEVICE_URL = "intel_sink_device_URL"
    const val RESPONSE_INTEL_SINK_DEVICE_URL_VALUE = "intel_sink_device_URL: http://acmevision.example\r\n"
    const val RESPONSE_INTEL_SINK_MANUFACTURER_NAME = "intel_sink_manufacturer_name"
    const val RESPONSE_INTEL_SINK_MANUFACTURER_NAME_VALUE = "intel_sink_manufacturer_name: acmevision\r\n"
    const val RESPONSE_INTEL_SINK_MODEL_NAME = "intel_sink_model_name"
    const val RESPONSE_INTEL_SINK_MODEL_NAME_VALUE = "intel_sink_model_name: metrocast\r\n"
    const val RESPONSE_INTEL_SINK_VERSION = "intel_sink_version"
    const val RESPONSE_INTEL_SINK_VERSION_VALUE = "intel_sink_version: metrocast\r\n"
    const val RESPONSE_CONTENT_TYPE = "Content-Type: text/parameters\r\n"
    const val RESPONSE_MICROSOFT_AUDIO_MUTE = "microsoft_audio_mute"
    const val RESPONSE_MICROSOFT_AUDIO_MUTE_VALUE = "microsoft_audio_mute: none\r\n"
    const val RESPONSE_MICROSOFT_COLOR_SPACE_CONVERSION = "microsoft_color_space_conversion"
    const val RESPONSE_MICROSOFT_COLOR_SPACE_CONVERSION_VALUE = "microsoft_color_space_conversion: none\r\n"
    const val RESPONSE_MICROSOFT_CURSOR = "microsoft_cursor"
    const val RESPONSE_MICROSOFT_CURSOR_VALUE = "microsoft_cursor: none\r\n"
    const val RESPONSE_MICROSOFT_DIAGNOSTICS_CAPABILITY = "microsoft_diagnostics_capability"
    const val RESPONSE_MICROSOFT_DIAGNOSTICS_CAPABILITY_VALUE = "microsoft_diagnostics_capability: none\r\n"
    const val RESPONSE_MICROSOFT_FORMAT_CHANGE_CAPABILITY = "microsoft_format_change_capability"
    const val RESPONSE_MICROSOFT_FORMAT_CHANGE_CAPABILITY_VALUE = "microsoft_format_change_capability: supported\r\n"
    const val RESPONSE_MICROSOFT_LATENCY_MANAGEMENT_CAPABILITY = "microsoft_latency_management_capability"
    const val RESPONSE_MICROSOFT_LATENCY_MANAGEMENT_CAPABILITY_VALUE = "microsoft_latency_management_capability: none\r\n"
    const val RESPONSE_MICROSOFT_MAX_BITRATE = "microsoft_max_bitrate"
    const val RESPONSE_MICROSOFT_MAX_BITRATE_VALUE = "microsoft_max_bitrate: 10000000\r\n"
    const val RESPONSE_MICROSOFT_MULTISCREEN_PROJECTION = "microsoft_multiscreen_projection"
    const val RESPONSE_MICROSOFT_MULTISCREEN_PROJECTION_VALUE = "microsoft_multiscreen_projection: none\r\n"
    const val RESPONSE_MICROSOFT_RTCP_CAPABILITY = "microsoft_rtcp_capability"
    const val RESPONSE_MICROSOFT_RTCP_CAPABILITY_VALUE = "microsoft_rtcp_capability: none\r\n"
    const val RESPONSE_MICROSOFT_VIDEO_FORMATS = "microsoft_video_formats"
    const val RESPONSE_MICROSOFT_VIDEO_FORMATS_VALUE = "microsoft_video_formats: 000000000fff\r\n"
    const val RESPONSE_WFD2_AUDIO_CODECS = "wfd2_audio_codecs"
    const val RESPONSE_WFD2_AUDIO_CODECS_VALUE = "wfd2_audio_codecs: none\r\n"
    const val RESPONSE_WFD2_ROTATION_CAPABILITY = "wfd2_rotation_capability"
    const val RESPONSE_WFD2_ROTATION_CAPABILITY_VALUE = "wfd2_rotation_capability: none\r\n"
    const val RESPONSE_WFD2_VIDEO_FORMATS = "wfd2_video_formats"
    const val RESPONSE_WFD2_VIDEO_FORMATS_VALUE = "wfd2_video_formats: none\r\n"
    const val RESPONSE_WFD2_VIDEO_STREAM_CONTROL = "wfd2_video_stream_control"
    const val RESPONSE_WFD2_VIDEO_STREAM_CONTROL_VALUE = "wfd2_video_stream_control: none\r\n"
    /**
     * The audio and video format keys are prefixes. For example, RESPONSE_WFD_AUDIO_FORMAT +
     * RESPONSE_WFD_DEFAULT_AUDIO_FORMAT_VALUE forms one whole line ending in CRLF.
     */
    const val RESPONSE_WFD_AUDIO_FORMAT = "wfd_audio_codecs: "
    const val RESPONSE_WFD_CONNECTOR_TYPE = "wfd_connector_type"
    const val RESPONSE_WFD_CONNECTOR_TYPE_VALUE = "wfd_connector_type: 07\r\n"
    const val RESPONSE_WFD_CONTENT_PROTECTION = "wfd_content_protection"
    const val RESPONSE_WFD_CONTENT_PROTECTION_VALUE = "wfd_content_protection: none\r\n"
    const val RESPONSE_WFD_COUPLED_SINK = "wfd_coupled_sink"
    const val RESPONSE_WFD_COUPLED_SINK_VALUE = "wfd_coupled_sink: none\r\n"
    const val RESPONSE_WFD_DISPLAY_EDID = "wfd_display_edid"
    const val RESPONSE_WFD_DISPLAY_EDID_VALUE = "wfd_display_edid: none\r\n"
    const val RESPONSE_WFD_IDR_REQUEST_CAPABILITY = "wfd_idr_request_capability"
    const val RESPONSE_WFD_IDR_REQUEST_CAPABILITY_VALUE = "wfd_idr_request_capability: none\r\n"
    const val RESPONSE_WFD_UIBC_CAPABILITY = "wfd_uibc_capability"
    const val RESPONSE_WFD_UIBC_CAPABILITY_VALUE = "wfd_uibc_capability: none\r\n"
    /**
     * No reply line is defined here for the trigger method key.
     */
    const val RESPONSE_WFD_TRIGGER_METHOD = "wfd_trigger_method"
    const val RESPONSE_WFD_VIDEO_FORMAT = "wfd_video_formats: "
    /**
     * This is the same string as RESPONSE_MICROSOFT_VIDEO_FORMATS, so both names match the same
     * key.
     */
    const val RESPONSE_WFD_MICROSOFT_VIDEO_FORMATS = "microsoft_video_formats"

    /**
     * This header line names org.wfa.wfd1.0 together with the GET_PARAMETER and SET_PARAMETER
     * methods.
     */
    const val RESPONSE_OPTIONS_PUBLIC = "Public: org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER\r\n"
    /**
     * Unlike its neighbours, this is a full request line ending in CRLF, so headers can follow
     * directly.
     */
    const val RESPONSE_OPTIONS_M2 = "OPTIONS * RTSP/1.0\r\n"

    const val RESPONSE_WFD_DEFAULT_VIDEO_FORMAT_VALUE = "78 00 01 01 00008000 00000000 00000000 00 0000 0000 00 none none\r\n"
    const val RESPONSE_WFD_DEFAULT_AUDIO_FORMAT_VALUE = "LPCM 00000001 00, AAC 00000001 00, AC3 00000000 00\r\n"
    /**
     * This ends with a semicolon and no line end. RESPONSE_WFD_MODE starts with a space and ends
     * the line, so the text written between them completes the client RTP ports line.
     */
    const val RESPONSE_WFD_DEFAULT_RTP_PORTS_VALUE = "RTP/AVP/UDP;"
    const val RESPONSE_WFD_MODE = " mode=play\r\n"
}
