package com.sylavik.miracast.utils

import android.os.Handler
import android.util.Log
import com.sylavik.HassApp
import com.sylavik.miracast.StartApp

/**
 * 在StartApp的handler map中按名字注册Handler，destroy时移除
 */
class playerControl(name:String,handler: Handler) {
    /**
     * Kept so destroy removes the same key registered here.
     */
    private val mName: String
    private val mHandler: Handler
    init {
        //在StartApp的handler map中注册名字和对应的Handler，已存在的同名项先移除
        if ((HassApp.getInstance() as StartApp).handlerMap.containsKey(name)){
            Log.e("playerControl", "key $name exist in handler map")
            (HassApp.getInstance() as StartApp).handlerMap.remove(name)
        }
        (HassApp.getInstance() as StartApp).handlerMap.put(name,handler)
        Log.e("playerControl", "put key $name into handler map")
        mName = name
        mHandler = handler
    }

    /**
     * Removes this instance's handler only; one registered later by another instance with the same
     * name stays. Returns whether this instance's handler was still registered.
     */
    fun destroy(): Boolean {
        Log.e("playerControl", "remove key $mName from handler map")
        return (HassApp.getInstance() as StartApp).handlerMap.remove(mName, mHandler)
    }



}
