/*
 * Advertises this device on the local network through DNS-SD as two services, an AirPlay service
 * and a RAOP service, each described by a fixed TXT record. changeDeviceName must run before
 * either register call, because both read deviceName. Each register call resolves a MAC address,
 * builds its TXT record and creates an inner Register, which registers with DNS-SD as soon as it
 * is constructed and also receives the result callbacks. stop ends whichever registrations exist.
 */
package com.sylavik.miracast.server

import android.content.Context
import android.util.Log
import com.apple.dnssd.DNSSD
import com.apple.dnssd.DNSSDRegistration
import com.apple.dnssd.DNSSDService
import com.apple.dnssd.RegisterListener
import com.apple.dnssd.TXTRecord
import com.sylavik.miracast.StartApp
import com.sylavik.miracast.utils.getLocalInetAddress
import com.sylavik.miracast.utils.getLocalMacAddressFromIp
import com.sylavik.miracast.utils.getRandomIdentityString
import com.sylavik.miracast.utils.getRoomName
import java.util.concurrent.locks.ReentrantLock

class DNSNotifyServer(val context: Context, val localIp: String) {

    /**
     * Resolved once, on first use, from the address bound to localIp; stays null if that address
     * can't be found.
     */
    private val macAddress: String? by lazy {
        getLocalInetAddress(localIp)?.run {
            getLocalMacAddressFromIp(this)
        }
    }
    /**
     * Set only by changeDeviceName; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceName: String
    private var mAirplayRegister: Register? = null
    private var mRaopRegister: Register? = null
    /**
     * Overwritten by each register call with the MAC that call used.
     */
    private var localMac: String = ""

    /**
     * A null name becomes a random identity string. A name containing the marker (case ignored) is
     * wholly replaced by a non-empty room name. "-airplay" is always appended, so "tv" becomes
     * "tv-airplay".
     */
    fun changeDeviceName(name: String?) {
        deviceName = name ?: getRandomIdentityString()
        if (deviceName.contains("a华视美达_", ignoreCase = true)) {
            //替换设备名
            getRoomName(context)?.apply {
                if (isNotEmpty())
                    deviceName = this
            }
        }
        deviceName += "-airplay"
    }

    fun registerAirplay(localPort: Int) {
        Log.e("DNSNotifyServer", "port = $localPort , macAddress = $macAddress")
        // Falls back to the application's tmpMac when the MAC can't be resolved; the cast throws
        // if the application context isn't a StartApp.
        localMac = macAddress ?: (context.applicationContext as StartApp).tmpMac
        Log.e("DNSNotifyServer", "registerAirplay localMac = $localMac")
        val record: TXTRecord = TXTRecord().apply {
            set("deviceid", localMac)
            set("features", "0x5A7FFFF7,0x1E")
            set("srcvers", "220.68")
            set("flags", "0x4")
            set("vv", "2")
            set("model", "AppleTV2,1")
            set("pw", "false")
            set("rhd", "5.6.0.0")
            set("pk", "b07727d6f6cd6e08b58ede525ec3cdeaa252ad9f683feb212ef8a205246554e7")
            set("pi", "2e388006-13ba-4041-9a67-25dd4a43d536")
        }
        // Constructing Register performs the registration at once, under the "local." domain with
        // an empty host string.
        mAirplayRegister = Register(
            record,
            deviceName,
            "_airplay._tcp",
            "local.",
            "",
            localPort
        )
    }

    fun registerRAOP(port: Int) {
        Log.e("DNSNotifyServer", "port = $port , macAddress = $macAddress")
        localMac = macAddress ?: (context.applicationContext as StartApp).tmpMac
        Log.e("DNSNotifyServer", "registerRAOP localMac = $localMac")
        val record: TXTRecord = TXTRecord().apply {
            set("ch", "2")
            set("cn", "0,1,2,3")
            set("da", "true")
            set("et", "0,3,5")
            set("vv", "2")
            set("ft", "0x5A7FFFF7,0x1E")
            set("am", "AppleTV2,1")
            set("md", "0,1,2")
            set("rhd", "5.6.0.0")
            set("pw", "false")
            set("sr", "44100")
            set("ss", "16")
            set("sv", "false")
            set("tp", "UDP")
            set("txtvers", "1")
            set("sf", "0x4")
            set("vs", "220.68")
            set("vn", "65537")
            set("pk", "b07727d6f6cd6e08b58ede525ec3cdeaa252ad9f683feb212ef8a205246554e7")
        }
        mRaopRegister = Register(
            record,
            localMac.replace(":", "") + "@$deviceName",
            "_raop._tcp",
            "local.",
            "",
            port
        )
    }

    /**
     * Safe to call before any registration, since both references may still be null.
     */
    fun stop() {
        mAirplayRegister?.stop()
        mRaopRegister?.stop()
    }


    /**
     * Each instance owns one DNS-SD registration and passes itself as the listener for that
     * registration's outcome.
     */
    inner class Register constructor(
        txtRecord: TXTRecord,
        serviceName: String,
        regType: String,
        domain: String,
        host: String,
        port: Int
    ) : RegisterListener {

        private var mDNSSDRegistration: DNSSDRegistration? = null
        /**
         * Held while the registration handle is assigned and while it is stopped, so those two
         * steps never overlap.
         */
        private val synLock = ReentrantLock()

        /**
         * The two leading zeros are the DNS-SD flags and interface index. Any Throwable is caught
         * and printed, which leaves the handle null, so a later stop does nothing. The unlock sits
         * after the catch, so it runs on both paths.
         */
        init {
            synLock.lock()
            try {
                mDNSSDRegistration = DNSSD.register(
                    0,
                    0,
                    serviceName,
                    regType,
                    domain,
                    host,
                    port,
                    txtRecord,
                    this
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            synLock.unlock()
        }


        /**
         * Only logs; the handle is kept and nothing retries.
         */
        override fun operationFailed(service: DNSSDService?, errorCode: Int) {
            Log.e(
                "DNSNotifyServer", "Register airplay failed,code[$errorCode]"
            )
        }

        /**
         * The name reported here is the one the daemon registered, which can differ from the
         * requested name.
         */
        override fun serviceRegistered(
            registration: DNSSDRegistration?,
            flags: Int,
            serviceName: String?,
            regType: String?,
            domain: String?
        ) {
            Log.e(
                "DNSNotifyServer",
                "***** Register airplay succeeded, service name -> $serviceName, service type -> $regType, domain -> $domain"

            )
        }

        /**
         * Does nothing if registration threw and left the handle null.
         */
        fun stop() {
            synLock.lock()
            mDNSSDRegistration?.stop()
            synLock.unlock()
        }
    }
}
