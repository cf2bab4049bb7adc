/*
 * Integer codes for the active network interface; zero means unknown.
 */
package com.sylavik.miracast.data

object CurrentNetworkInterface {
    const val UNKNOWN = 0
    const val WIFI = 1
    const val ETH = 2
}
