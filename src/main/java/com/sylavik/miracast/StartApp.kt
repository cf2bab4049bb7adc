/*
 * Application base class that keeps a thread-safe map of named Handlers and can send a copy of a
 * Message to every one of them. It also exposes overridable status flags and string settings; in
 * this class the flags are false, the strings are empty and writes are ignored.
 */
package com.sylavik.miracast

import android.os.Handler
import android.os.Message
import android.util.Log
import com.sylavik.HassApp
import com.sylavik.miracast.utils.OPENLOG
import java.util.concurrent.ConcurrentHashMap

open class StartApp : HassApp() {
    /**
     * Keys are whatever names callers register under; broadcastMessage reads the map of the
     * instance from HassApp.getInstance(), not of this.
     */
    val handlerMap: ConcurrentHashMap<String, Handler> = ConcurrentHashMap()

    open val isAirplayRunning: Boolean
        get() = false

    open val isMirrorDoing: Boolean
        get() = false

    open val isToupingDoing: Boolean
        get() = false

    /**
     * The getter returns an empty string and the setter discards the token here, so only an
     * override can keep a value.
     */
    open var authToken: String
        get() {
            return ""
        }
        set(token) {
        }

    open var tmpMac: String
        get() {
            return ""
        }
        set(mac) {
        }

    open var mediacodecReset: String
        get() = ""
        set(value) {}

    open var airplaySoftDecode: String
        get() = ""
        set(value) {}

    override fun onCreate() {
        super.onCreate()
        OPENLOG.initTag("Meto Pro", true)
    }

    fun broadcastMessage(msg: Message?) {
        Log.e("StartApp", "broadcastMessage")
        val app = HassApp.getInstance() as StartApp
        for (handler in app.handlerMap.values) {
            Log.e("StartApp", "handler sendMessage " + msg?.what)
            // Each handler gets its own copy from Message.obtain, because one Message object can
            // be queued only once.
            handler.sendMessage(Message.obtain(msg))
        }
    }

    open fun exit() {}

}
