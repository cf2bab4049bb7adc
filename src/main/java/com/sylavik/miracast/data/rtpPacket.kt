/*
 * Pairs a byte buffer with a length. Equality and hashing use only the array contents, and length
 * plays no part.
 */
package com.sylavik.miracast.data

data class rtpPacket(val data: ByteArray, val length: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as rtpPacket

        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }

    /**
     * Prints the whole array, not just the first length bytes.
     */
    override fun toString(): String = "rtpPacket(data=${data.contentToString()}, length=$length)"

}
