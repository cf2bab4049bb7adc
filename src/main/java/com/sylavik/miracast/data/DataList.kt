/*
 * Holds process-wide audio, video and rtp packet buffers, each created on first access as a
 * synchronized list.
 */
package com.sylavik.miracast.data

import java.util.Collections

object DataList {
    /**
     * Single calls are synchronized, but iterating needs a synchronized block on the list itself.
     */
    val audioListBuffer: MutableList<AudioPacket> by lazy { Collections.synchronizedList(arrayListOf<AudioPacket>()) }
    val videoListBuffer: MutableList<VideoPacket> by lazy { Collections.synchronizedList(arrayListOf<VideoPacket>()) }
    val rtpListBuffer: MutableList<rtpPacket> by lazy { Collections.synchronizedList(arrayListOf<rtpPacket>()) }
}
