package com.sylavik.miracast.dialog

import android.app.AlertDialog
import android.content.Context

/**
 * Alert with a title and a description. [type] and [customAsset] name the animation it is meant to
 * show; the animation library is not part of this build, so they are only kept.
 */
class LottieAlertDialog private constructor(context: Context) : AlertDialog(context) {

    var type: Int = 0
        private set
    var customAsset: String? = null
        private set

    /**
     * Gives the dialog the type, asset, title and description of [builder], also while it shows.
     */
    fun changeDialog(builder: Builder) {
        type = builder.type
        customAsset = builder.customAsset
        setTitle(builder.title)
        setMessage(builder.description)
    }

    class Builder(val context: Context, val type: Int, val customAsset: String?) {
        var title: String? = null
            private set
        var description: String? = null
            private set

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setDescription(description: String?): Builder {
            this.description = description
            return this
        }

        fun build(): LottieAlertDialog = LottieAlertDialog(context).apply { changeDialog(this@Builder) }
    }
}
