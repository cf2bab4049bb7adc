/*
 * Integer codes that tell a shutdown apart from a connection error.
 */
package com.sylavik.miracast.data

object AirplayErrorValues {
    const val SHUTDOWN = 1
    const val CONNECTION_ERROR = 2
}
