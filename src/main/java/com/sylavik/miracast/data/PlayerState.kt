/*
 * Player state codes counted up from 0: unknown 0, playing 1, pause 2.
 */
package com.sylavik.miracast.data

object PlayerState {
    const val PLAYER_STATE_UNKNOWN = 0

    const val PLAYER_STATE_PLAYING = PLAYER_STATE_UNKNOWN + 1

    const val PLAYER_STATE_PAUSE = PLAYER_STATE_PLAYING + 1
}
