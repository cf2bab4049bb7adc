/*
 * Holds the query keys, page and image file names, content types and integer codes for an HTTP
 * server. Device types are 0 unknown, 1 iphone and 2 android. Decoders are 0 soft and 1 hard.
 */
package com.sylavik.miracast.data

object HttpServerValues {
    const val SERVER_NAME = "sylavik_server"
    const val HOME_PAGE_IMG = "success.jpg"
    const val HOME_PAGE = "index.html"
    const val DEVICE_TYPE_IPHONE = 1
    const val HTTP_DEVICE_TYPE = "type"
    const val HTTP_HOST = "host"
    const val HTTP_PRE_DETECTED_TYPE = "detected_device"
    /**
     * Same text as UIStaticValue.DEVICENAME, so both constants name one key.
     */
    const val CUSTOM_DEVICE_NAME = "deviceName"
    const val SOFT_DECODER = 0
    const val HARD_DECODER = 1
    const val CUSTOM_ROOM = "hotelRoom"
    const val DECODER_KIND = "decoder"
    const val DEVICE_TYPE_UNKNOWN = 0

    const val DEVICE_TYPE_ANDROID: Int = 2
    const val DEVICE_NAME_IPHONE = "iphone"
    const val DEVICE_NAME_ANDROID = "android"
    const val CONTENT_TYPE_TEXT_HTML = "text/html"
    const val CONTENT_TYPE_IMAGE = "image/jpeg"
}
