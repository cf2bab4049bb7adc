/*
 * Reports a fixed port of 35097 and holds fields for a server socket, a lazily created
 * default-dispatcher coroutine scope and a job.
 */
package com.sylavik.miracast.server

import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class AirplayServer {
    private var mServerSocket: ServerSocket? = null

    private val scope by lazy {
        CoroutineScope(Dispatchers.Default)
    }
    private var job: Job? = null

    fun getPort():Int{
        return 35097
    }

    fun startServer(){


    }

    fun stopServer(){
    }

}
