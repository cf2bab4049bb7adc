/*
 * Two top-level constants declared outside any object, so they are imported directly by name.
 */
package com.sylavik.miracast.data

const val TEARDOWN_BROADCAST_ACTION_AIRPLAY = "com.sylavik.meto.teardown.broadcast.airplay"// 播放时，断开的广播 action

const val TEARDOWN_BROADCAST_ACTION_MIRACAST = "com.sylavik.meto.teardown.broadcast.miracast"// 播放时，断开的广播 action
