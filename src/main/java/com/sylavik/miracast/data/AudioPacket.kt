/*
 * Pairs short sample data with a timestamp. Equality and hashing compare only the sample contents,
 * so two packets with equal data but different pts are equal.
 */
package com.sylavik.miracast.data

data class AudioPacket(val data: ShortArray, val pts: Long) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AudioPacket

        if (!data.contentEquals(other.data)) return false
        return true
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }
}
