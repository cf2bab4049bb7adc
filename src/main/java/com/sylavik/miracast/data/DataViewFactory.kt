/*
 * Builds RelativeLayout parameters for template-driven image and text views from TplManager text
 * items, and substitutes fixed defaults for unset fields. It also caches the device name, decoder
 * choice and text box size. Each init call overwrites the shared private fields before it builds
 * its result, so those fields reflect only the latest call.
 */
package com.sylavik.miracast.data

import android.content.Context
import android.graphics.Color
import android.widget.RelativeLayout
import android.widget.TextView
import com.sylavik.HassApp
import com.sylavik.cloud.tpl.TplManager
import com.sylavik.miracast.utils.adjustSize
import com.sylavik.miracast.utils.getRandomIdentityString
import com.sylavik.miracast.utils.marginLeft
import com.sylavik.miracast.utils.marginTop

object DataViewFactory {
    // Background layout name
    const val BACKGROUND_MIRACAST = "background_miracast"
    const val BACKGROUND_AIRPLAY_QRCODE = "background_airplay_qrcode"
    const val BACKGROUND_AIRPLAY_WITHOUT_QRCODE = "background_airplay"

    // Device name
    const val DEVICE_NAME_AIRPLAY = "device_name_airplay_qrcode"
    const val DEVICE_NAME_MIRACAST = "device_name_miracast"
    const val DEVICE_NAME_AIRPLAY_WITHOUT_QRCODE = "device_name_airplay"

    // Qr Code Image
    const val QRCODE_IMAGE_VIEW = "qrcode_hotspot"

    /**
     * This is computed once per process. A missing or empty stored name is replaced by a random
     * identity string that is not written back.
     */
    val deviceName: String by lazy {
        var tmpName = HassApp.getContext().getSharedPreferences("StartActivity", Context.MODE_PRIVATE).getString("deviceName", "")
        if (tmpName.isNullOrEmpty())
            tmpName = getRandomIdentityString()!!
        tmpName!!
    }

    val decodeType: Int by lazy {
        // Only the exact string "0" selects software decoding; a missing value or any other value
        // selects hardware.
        if (HassApp.getParam("decoder") == "0") HttpServerValues.SOFT_DECODER else HttpServerValues.HARD_DECODER
    }

    val textSize: Int by lazy {
        // This defaults to "200" when the parameter is empty; a non-numeric value makes parseInt
        // throw NumberFormatException on first access.
        Integer.parseInt(HassApp.getParam("textSize").let { if (it.isNullOrEmpty()) "200" else it!! })
    }

    private var textColor: String = ""

    private var imageMarginTop: Int = 0
    private var imageMarginLeft: Int = 0
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0

    private var textMarginTop: Int = 0
    private var textMarginLeft: Int = 0
    private var fontSize: Int = 0


    /**
     * The image is square because width and height both come from font_size. For example,
     * font_size 0 gives "120".adjustSize() for each side, and pos_x 0 falls back to
     * "342".marginLeft().
     */
    fun initImageView(param: String): RelativeLayout.LayoutParams {
        val imageItem = TplManager.getTextItem(param)
        // Apply value
        imageWidth = if (imageItem.font_size > 0) imageItem.font_size.toString().adjustSize() else "120".adjustSize()
        imageHeight = if (imageItem.font_size > 0) imageItem.font_size.toString().adjustSize() else "120".adjustSize()
        imageMarginLeft = (if (imageItem.pos_x > 0) imageItem.pos_x.toString() else "342").marginLeft()
        imageMarginTop = (if (imageItem.pos_y > 0) imageItem.pos_y.toString() else "338").marginTop()
        // Generate layout style and return
        val layoutParams = RelativeLayout.LayoutParams(imageWidth, imageHeight)
        layoutParams.leftMargin = imageMarginLeft
        layoutParams.topMargin = imageMarginTop
        return layoutParams
    }

    fun initTextView(params: String, textView: TextView): RelativeLayout.LayoutParams {
        val textItem = TplManager.getTextItem(params)
        // Apply value
        fontSize = if (textItem.font_size == 0) 20 else textItem.font_size
        textMarginLeft = (if (textItem.pos_x > 0) textItem.pos_x.toString() else "850").marginLeft()
        textMarginTop = (if (textItem.pos_y > 0) textItem.pos_y.toString() else "200").marginTop()
        textColor = if (textItem.color == null) "#FF000000" else textItem.color!!
        // Generate layout style
        val layoutParams = RelativeLayout.LayoutParams(textSize, textSize)
        layoutParams.leftMargin = textMarginLeft
        layoutParams.topMargin = textMarginTop
        // TextView style
        textView.textSize = fontSize.toFloat()
        // A null color gives opaque black; an unrecognized color string makes parseColor throw
        // IllegalArgumentException.
        textView.setTextColor(Color.parseColor(textColor))
        return layoutParams
    }
}
