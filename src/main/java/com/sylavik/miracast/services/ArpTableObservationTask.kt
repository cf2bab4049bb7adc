/*
 * Each time a timer runs this task, it asks WFDArpImpl.execRarp to resolve the given address on
 * the given interface to the source's IP. A hit stops the sink's observation timer and starts the
 * sink with that IP and its P2P control port. Misses count up the sink's retry counter until the
 * task gives up.
 */
package com.sylavik.miracast.services

import android.util.Log
import android.widget.Toast
import com.sylavik.miracast.data.ConnectionState
import com.sylavik.miracast.impl.WFDArpImpl
import com.sylavik.miracast.impl.WFDSinkImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.TimerTask

class ArpTableObservationTask(
        private val address: String,
        private val iface: String,
        private val wfdInstance: WFDSinkImpl
) : TimerTask() {


    override fun run() {
        val sourceIp = WFDArpImpl.execRarp(address, iface)
        Log.e(TAG, "sourceIp: $sourceIp")
        if (sourceIp == null) {
            Log.e(TAG, "retry: ${wfdInstance.mArpRetryCount}")
            // The post-increment compares the old count, so a counter starting at 0 gives up on
            // the 32nd miss. Cancelling the timer stops further runs, and the state falls back to
            // idle.
            if (wfdInstance.mArpRetryCount++ > 30) {
                wfdInstance.mArpTableObservationTimer.cancel()
                wfdInstance.mState = ConnectionState.STATE_IDLE
                // Toasts need a looper thread
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(wfdInstance.context, "ARP find failed !",
                            Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // The timer is cancelled before invokeSink so the resolved source is handed on only
            // from this run.
            wfdInstance.mArpTableObservationTimer.cancel()
            wfdInstance.invokeSink(sourceIp, wfdInstance.mP2pControlPort)
        }
    }

    companion object {
        const val TAG = "ArpTableObservationTask"
    }
}
