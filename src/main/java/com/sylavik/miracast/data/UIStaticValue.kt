/*
 * UI keys and defaults: a 1920 by 1080 default size, a 44100 Hz audio rate and the H.264 MIME
 * type.
 */
package com.sylavik.miracast.data

object UIStaticValue {
    const val DEVICE_TYPE = "deviceType"

    const val DEVICENAME = "deviceName"

    const val DEFAULT_APPLE_WIDTH = 1920

    const val DEFAULT_APPLE_HEIGHT = 1080

    const val AUDIO_RATE = 44100

    const val USE_RUIJIE = "use_ruijie"

    const val IP_ADDRESS = "ip_address"

    const val MIME_TYPE = "video/avc" // H.264 Advanced Video Coding

    const val MOBILE_IP = "mobile_ip"

    const val TV_GATE_IP = "tv_gate_ip"
}
