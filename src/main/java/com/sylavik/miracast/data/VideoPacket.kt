/*
 * Holds one video frame's bytes with a type and a pts value. Equality and hashing use only the
 * byte contents.
 */
package com.sylavik.miracast.data

data class VideoPacket(val data: ByteArray, val type: Int, val pts: Long) {

    /**
     * Two packets with equal bytes but different type or pts compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VideoPacket

        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }

    /**
     * Prints every byte, so large frames give very long output.
     */
    override fun toString(): String = "VideoPacket(data=${data.contentToString()}, type=$type, pts=$pts)"

}
