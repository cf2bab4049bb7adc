package com.sylavik.miracast.impl

import java.io.File
import java.io.IOException

/**
 * Looks up the kernel's ARP table. Its lines read
 * "IP address  HW type  Flags  HW address  Mask  Device", one entry per line after a header.
 */
object WFDArpImpl {
    /** The table read; a test may point it at a file of the same format. */
    var arpFile = "/proc/net/arp"

    /**
     * The IPv4 address the table maps to [mac] on [iface], or null. A P2P device address may differ
     * from the address of its interface in the first octet, so only the other five are compared.
     */
    fun execRarp(mac: String, iface: String): String? {
        val lines = readFile(iface) ?: return null
        val tail = mac.lowercase().substringAfter(':')
        for (line in lines) {
            val cols = line.trim().split(Regex("\\s+"))
            if (cols.size < 6) continue
            val hw = cols[3].lowercase()
            if (hw == "00:00:00:00:00:00") continue
            if (hw.substringAfter(':') == tail) return cols[0]
        }
        return null
    }

    /**
     * The raw table lines of the device [iface] (header left out), or null if the table can't be
     * read.
     */
    fun readFile(iface: String): List<String>? {
        return try {
            File(arpFile).readLines().drop(1).filter {
                it.trim().split(Regex("\\s+")).lastOrNull() == iface
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
