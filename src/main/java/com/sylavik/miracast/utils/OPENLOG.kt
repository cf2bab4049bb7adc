package com.sylavik.miracast.utils

import com.sylavik.jar.utils.LOG

/**
 * Log of the casting part; the same logger as com.sylavik.jar.utils.LOG (one tag, one switch).
 * Disabling silences D only.
 */
object OPENLOG {
    fun initTag(tag: String, enable: Boolean) = LOG.initTag(tag, enable)

    fun initTag(enable: Boolean) = LOG.initTag(enable)

    fun D(msg: String) = LOG.D(msg)

    fun E(msg: String) = LOG.E(msg)
}
