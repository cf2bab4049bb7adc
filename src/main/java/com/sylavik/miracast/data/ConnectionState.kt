/*
 * Integer codes for connection states, from connected through stopping.
 */
package com.sylavik.miracast.data

object ConnectionState {
    const val STATE_CONNECTED = 0
    const val STATE_CONNECTING = 1
    const val STATE_IDLE = 2
    const val STATE_STOPPING = 3
}
