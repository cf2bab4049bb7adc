/*
 * Server name, library name and the fixed local play port 22444 for a RAOP server.
 */
package com.sylavik.miracast.data

object RAOPSeverValues {
    const val RAOP_SERVER = "raop_server"
    const val LOCAL_PORT_PLAY = 22444
    const val PLAY_LIB = "play-lib"
}
