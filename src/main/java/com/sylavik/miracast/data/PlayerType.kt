/*
 * Player kind codes where AIRPLAY_PLAYER is 1 and MIRACAST_PLAYER, one more, is 2.
 */
package com.sylavik.miracast.data

object PlayerType {
    const val AIRPLAY_PLAYER = 1

    const val MIRACAST_PLAYER = AIRPLAY_PLAYER + 1
}
