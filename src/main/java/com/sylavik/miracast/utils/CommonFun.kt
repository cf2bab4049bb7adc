/*
 * Shared top-level helpers for a screen-casting app: they find local IPv4 and MAC addresses by
 * walking NetworkInterface, build QR-code bitmaps, hash strings with MD5, and join Wi-Fi networks
 * or start and stop a Wi-Fi hotspot. Hotspot control picks a path by API level: hidden WifiManager
 * or ConnectivityManager methods are reached through reflection, and from Android O a dexmaker
 * proxy implements the hidden tethering callback. Most helpers catch their own exceptions and
 * return null, false, an empty string or an all-zero MAC instead of throwing. Three private
 * file-level fields hold the last download-speed sample, so getSysNetworkDownloadSpeed depends on
 * the previous call.
 */
package com.sylavik.miracast.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import com.android.dx.stock.ProxyBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.sylavik.jar.utils.DisplayUtil
import com.sylavik.miracast.data.CurrentNetworkInterface
import com.sylavik.miracast.dialog.LottieAlertDialog
import com.sylavik.miracast.impl.WFDArpImpl
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.math.BigInteger
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Random
import kotlin.math.max

/**
 * The literals exceed Int range, so both constants are Long; getBitmap converts them with toInt()
 * to get ARGB pixel ints, where black becomes a negative Int.
 */
const val COLOR_BLACK = 0xff000000
const val COLOR_WHITE = 0xffffffff

/**
 * 执行action并捕获异常，可选择是否打印
 */
fun catchExceptionInvoke(details: String, print: Boolean = true, action: () -> Unit) {
    // Only Exception is caught, so Errors still reach the caller; with print false the failure is
    // swallowed without any log.
    try {
        action()
    } catch (e: Exception) {
        if (print) e.printStackTrace().run { OPENLOG.E(" Invoke $details method trying to catch exception\r\n$this") }
    }
}


/**
 * 直接调用显示行号以便分析出错
 */
fun outPutLines(tag: String, lines: String?) = OPENLOG.D("[$tag] lines:[$lines]\r\n")

/**
 * Passes false to OPENLOG.initTag.
 */
fun closeDebugLog() = OPENLOG.initTag(false)

/**
 * 创建一个偶数端口
 *     端口号范围为0-65535，但是实际范围是1-65535，这里生成的是偶数端口
 * @return Port
 */
fun createRandomPort(): Int = ((Random().nextInt(0x7dff) * 2) + 1024)

/**
 * The first interface named wlan0 or eth0, ignoring case and in enumeration order, wins. Because
 * forEach is inline, each return inside it leaves the whole function. An interface with no
 * hardware address yields "" rather than the all-zero fallback.
 */
fun getLocalMacAddress(): String {
    try {
        Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { nif ->
            if (nif.name.equals("wlan0", true) || nif.name.equals("eth0", true)) {
                val macBytes = nif.hardwareAddress ?: return ""
                val mac = StringBuilder()
                for (b in macBytes) {
                    // "%02X" on a Byte prints negative values as unsigned, so the byte -1 becomes
                    // "FF"; with the trailing colon removed, six bytes give "AA:BB:CC:DD:EE:FF"
                    // form.
                    mac.append(String.format("%02X:", b))
                }
                if (mac.isNotEmpty()) mac.deleteCharAt(mac.length - 1)
                return mac.toString()
            }
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
    return "00:00:00:00:00:00"
}

/**
 * Same formatting as getLocalMacAddress but only eth0 is accepted: "" when it has no hardware
 * address, all zeros when it is missing or enumeration throws.
 */
fun getLocalEth0MacAddress(): String {
    try {
        Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { nif ->
            if (nif.name.equals("eth0", true)) {
                val macBytes = nif.hardwareAddress ?: return ""
                val mac = StringBuilder()
                for (b in macBytes) {
                    mac.append(String.format("%02X:", b))
                }
                if (mac.isNotEmpty()) mac.deleteCharAt(mac.length - 1)
                return mac.toString()
            }
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
    return "00:00:00:00:00:00"
}

/**
 * The receiver must hold an integer, otherwise toInt throws NumberFormatException. Adding 0.5
 * before truncating rounds to the nearest pixel: "3" at density 1.5 gives 4.5 + 0.5 = 5.
 */
fun String.dpToPx(context: Context): Int {
    val density = context.resources.displayMetrics.density
    return (this.toInt() * density + 0.5f).toInt()
}

/**
 * Three bytes from nextInt(255), each 0..254, give six hex digits. They are uppercased with
 * Locale.ROOT and appended after a fixed prefix and underscore.
 */
fun getRandomIdentityString(): String {
    val builder = StringBuilder()
    val rand = Random()
    for (i in 0..2) {
        builder.append(String.format("%02x", rand.nextInt(255)))
    }

    val s2 = builder.toString().uppercase(Locale.ROOT)
    return "a\u793a\u4f8b\u79d1\u6280_$s2"
}

/**
 * 随机生成字符串(每次循环生成两个字符)
 * @param paramsLength Int
 * @return String
 */
fun getRandomCharacter(paramsLength: Int): String =
    StringBuilder().apply {
        // The range 0..paramsLength is inclusive, so paramsLength + 1 pairs are produced: 3 gives
        // 8 characters. Each pair is 00..fe because nextInt(255) never returns 255.
        val rand = Random()
        (0..paramsLength).forEach { _ ->
            append(String.format("%02x", rand.nextInt(255)))
        }
    }.toString().lowercase(Locale.ROOT)

/**
 * Ping the host
 */
fun pingHost(host: String?, print: Boolean) {
    if (print) OPENLOG.D("ping echo host: $host")
    // A null host only logs. isReachable's result is discarded, so the call serves only to send a
    // probe and wait up to 100 ms.
    if (host != null) {
        try {
            // 超时时间为100毫秒
            InetAddress.getByName(host).isReachable(100)
        } catch (e: Exception) {
            e.printStackTrace().run { OPENLOG.E(" Invoke pingHost() method trying to catch exception\r\n$this") }
        }
    }
}

/**
 * ping所有的Ip(同网段下2-254)
 *
 */
fun pingAllHosts() {
    OPENLOG.D("Ping every ip under 1 < ip < 255")
    val localIpAddress = getLocalIpAddress()
    if (localIpAddress.isNullOrEmpty()) return
    val split = localIpAddress.split("\\.".toRegex()).toTypedArray()
    // Input without at least three dot-separated parts is ignored instead of building a malformed
    // prefix.
    if (split.size <= 2) return
    val currentRouteIp = "${split[0]}.${split[1]}.${split[2]}."
    try {
        // The 253 probes run one after another on the calling thread, each waiting up to 100 ms,
        // so a sweep can block for about 25 seconds.
        for (i in 2..254) {
            val ip = currentRouteIp + i
            pingHost(ip, false)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * 获取本地的Ip地址
 *
 */
fun getLocalIpAddress(): String? {
    try {
        // Converts the result of getLocalInetAddress to dotted text; null when no address
        // qualifies.
        return getLocalInetAddress()?.hostAddress
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return null
}

/**
 * 获取本地IP(除P2P)
 */
fun getLocalInetAddress(): InetAddress? {
    // Returns the first non-loopback IPv4 address of any interface whose name does not start with
    // "p2p", in the order the system lists interfaces. IPv6 addresses are skipped.
    try {
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val networkInterface = en.nextElement()
            OPENLOG.D("Network info: $networkInterface")
            if (networkInterface.name.startsWith("p2p")) {
                continue
            }
            val enumIpAddress = networkInterface.inetAddresses
            while (enumIpAddress.hasMoreElements()) {
                val inetAddress = enumIpAddress.nextElement()
                if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                    return inetAddress
                }
            }
        }
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return null
}

/**
 * 获取与指定IP相同的本地IP(除P2P)
 */
fun getLocalInetAddress(localIp: String): InetAddress? {
    // Same filter as the no-argument overload, plus the dotted text must equal localIp exactly;
    // this confirms that a known address is still bound locally.
    try {
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val networkInterface = en.nextElement()
            OPENLOG.D("Network info: $networkInterface")
            if (networkInterface.name.startsWith("p2p")) continue
            val enumIpAddress = networkInterface.inetAddresses
            while (enumIpAddress.hasMoreElements()) {
                val inetAddress = enumIpAddress.nextElement()
                if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address && inetAddress.hostAddress == localIp) {
                    return inetAddress
                }
            }
        }
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return null
}

/**
 * 获取P2P接入的本地IP
 *
 */
fun getInetAddressesOfP2P(): InetAddress? {
    // Only an interface named exactly "p2p0" is checked. Its first non-loopback IPv4 address is
    // returned, otherwise null.
    try {
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val networkInterface = en.nextElement()
            OPENLOG.D("Network info: $networkInterface")
            if ("p2p0" != networkInterface.name) continue
            val enumIpAddress = networkInterface.inetAddresses
            while (enumIpAddress.hasMoreElements()) {
                val inetAddress = enumIpAddress.nextElement()
                if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                    return inetAddress
                }
            }
        }
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return null
}

/**
 * 将32位的Int按字节(低位在前)拆分为数组
 * @param i Int
 * @return IntArray
 */
fun intToIntArray(i: Int): IntArray {
    // Byte 0 holds the lowest 8 bits: 0x0101A8C0 gives [192, 168, 1, 1], which matches the byte
    // order of an address stored as a little-endian Int.
    val intArray = IntArray(4)
    intArray[0] = i and 255
    intArray[1] = i shr 8 and 255
    intArray[2] = i shr 16 and 255
    intArray[3] = i shr 24 and 255
    return intArray
}

/**
 * 获取当前Wifi的DHCP服务器地址
 */
fun getLocalWifiApAddress(context: Context): IntArray {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // DhcpInfo.serverAddress is an Int read in the low-byte-first order that intToIntArray
    // expects.
    val ip = wifiManager.dhcpInfo.serverAddress
    return intToIntArray(ip)
}

fun intToIp(paramInt: Int): String {
    return ((paramInt and 0xFF).toString() + "." + (paramInt shr 8 and 0xFF) + "." + (paramInt shr 16 and 0xFF) + "." + (paramInt shr 24 and 0xFF))
}

/**
 * 获取本地的WifiIP(wlan0)
 * @return
 */
fun getLocalWifiIpAddress(): String? {
    try {
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val networkInterface = en.nextElement()
            OPENLOG.D("Network info: $networkInterface")
            // startsWith accepts any name beginning with "wlan0", not just the exact name.
            if (networkInterface.name.startsWith("wlan0")) {
                val enumIpAddress = networkInterface.inetAddresses
                while (enumIpAddress.hasMoreElements()) {
                    val inetAddress = enumIpAddress.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress
                    }
                }
            }
        }
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return null
}

/**
 * 获取本地WLAN接入的本地IP
 *
 */
fun getLocalAPInetAddress(): InetAddress? {
    // Looks only at interfaces whose names start with "ap" or "wlan". It returns an IPv4 address
    // only when its toString, which includes the address text, contains "192.168.43.";
    // isWifiApClientConnected filters ARP lines on the same prefix.
    try {
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val networkInterface = en.nextElement()
            OPENLOG.D("Network info: $networkInterface")
            if (!(networkInterface.name.startsWith("ap") || networkInterface.name.startsWith("wlan"))) continue
            val enumIpAddress = networkInterface.inetAddresses
            while (enumIpAddress.hasMoreElements()) {
                val inetAddress = enumIpAddress.nextElement()
                if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                    val tempAddr = inetAddress.toString()
                    if (tempAddr.contains("192.168.43.")) return inetAddress
                }
            }
        }
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return null
}

/**
 * 是否同时存在带IPv4地址的ap/wlan网卡与eth网卡
 *
 * @return 是否存在
 */
fun isApExist(): Boolean {
    var hasAp = false
    var hasEth = false
    try {
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val networkInterface = en.nextElement()
            if (networkInterface.name.startsWith("ap") || networkInterface.name.startsWith("wlan")) {
                val enumIpAddress = networkInterface.inetAddresses
                while (enumIpAddress.hasMoreElements()) {
                    val inetAddress = enumIpAddress.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        OPENLOG.D("has ap or wlan addr, $inetAddress")
                        hasAp = true
                    }
                }
            } else if (networkInterface.name.startsWith("eth")) {
                val enumIpAddress = networkInterface.inetAddresses
                while (enumIpAddress.hasMoreElements()) {
                    val inetAddress = enumIpAddress.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        OPENLOG.D("has eth addr, $inetAddress")
                        hasEth = true
                    }
                }
            }
        }
        if (hasAp && hasEth) OPENLOG.D("ap or wlan is exist")
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return hasAp && hasEth
}

/**
 * 获取本地eth网卡接入IP
 *
 */
fun getLocalEthInetAddress(): InetAddress? {
    // Returns the first non-loopback IPv4 address on any interface whose name starts with "eth".
    try {
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val networkInterface = en.nextElement()
            OPENLOG.D("Network info: $networkInterface")
            if (networkInterface.name.startsWith("eth")) {
                val enumIpAddress = networkInterface.inetAddresses
                while (enumIpAddress.hasMoreElements()) {
                    val inetAddress = enumIpAddress.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress
                    }
                }
            }
        }
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return null
}

/**
 * 生成二维码Bitmap
 * @param content String?
 * @param reqWidth Int 宽度
 * @param reqHeight Int 高度
 * @return Bitmap? 生成的二位码Bitmap
 */
fun getBitmap(content: String?, reqWidth: Int, reqHeight: Int): Bitmap? {
    // The larger requested side is used for a square code; when both sides are 0 the size stays
    // 256.
    var realWidth = 256

    val qrIntSize = max(reqWidth, reqHeight)
    if (qrIntSize != 0) realWidth = qrIntSize

    OPENLOG.D("Bitmap size :[$realWidth] * [$realWidth]")

    var bitmap: Bitmap? = null
    try {
        val writer = MultiFormatWriter()
        // The content is encoded to bytes in the platform default charset and then decoded as
        // ISO-8859-1, so each byte maps to one char and the writer's ISO-8859-1 encoding puts
        // those same bytes into the code. A null content falls back to a fixed text.
        val text = String((content ?: "democast_test").toByteArray(), Charset.forName("ISO-8859-1"))
        // Error correction L and margin 0 give the fewest modules and no quiet zone, so the code
        // fills the whole bitmap.
        val bitMatrix: BitMatrix = writer.encode(
            text,
            BarcodeFormat.QR_CODE,
            realWidth,
            realWidth,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
                EncodeHintType.MARGIN to 0
            )
        )
        val width = bitMatrix.width
        val height = bitMatrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] =
                    if (bitMatrix.get(
                            x,
                            y
                        )
                    ) COLOR_BLACK.toInt() else COLOR_WHITE.toInt()
            }
        }
        // On any failure in encoding or bitmap creation, the exception is logged and the function
        // returns null.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap?.setPixels(pixels, 0, realWidth, 0, 0, width, height)

    } catch (e: Exception) {
        e.printStackTrace().run { OPENLOG.E(" Invoke create a bitmap method trying to catch exception\r\n$this") }
    }
    return bitmap
}

/**
 * 通过加入时间戳随机哈希 MD5
 *
 * @param content 传入参数
 * @return 哈希后的字符串
 */
@Throws(NoSuchAlgorithmException::class)
fun hashMD5WithRandom(content: String): String {
    // Appending currentTimeMillis makes equal inputs hash differently when hashed in different
    // milliseconds. As with hashMD5, leading zero digits are dropped.
    val md5 = MessageDigest.getInstance("MD5")
    return BigInteger(1, md5.apply {
        update((content + System.currentTimeMillis()).toByteArray())
    }.digest()).toString(16)
}

/**
 * 通过 MD5
 *
 * @param content 传入参数
 * @return 哈希后的字符串
 */
@Throws(NoSuchAlgorithmException::class)
fun hashMD5(content: String): String =
    BigInteger(1, MessageDigest.getInstance("MD5").apply {
        // BigInteger.toString(16) drops leading zeros, so a digest starting with 0x0F gives 31 hex
        // digits instead of 32.
        update((content).toByteArray())
    }.digest()).toString(16)

/**
 * Restores the fixed width that hashMD5 can lose by left-padding its hex output with zeros to 32
 * digits.
 */
@Throws(NoSuchAlgorithmException::class)
fun hashMD5Bit32(content: String): String = fillMD5(hashMD5(content))

/**
 * Recursion adds one leading "0" per call until the length is 32: a 30-digit input returns after
 * two extra calls. Input must be at most 32 characters.
 */
fun fillMD5(md5: String): String = if (md5.length == 32) md5 else fillMD5("0$md5")


fun createDialogBuilder(
    context: Context,
    title: String?,
    message: String?,
    type: Int,
    customAsset: String? = null
): LottieAlertDialog.Builder =
    LottieAlertDialog.Builder(context, type, customAsset).apply {
        // Title and description are set before the builder is returned, so callers can set other
        // options before building.
        setTitle(title)
        setDescription(message)
    }


/**
 * The receiver must parse as an Int, otherwise NumberFormatException; the value goes to
 * DisplayUtil.pct2px_w. marginLeft uses the same call, and marginTop uses pct2px_h.
 */
fun String.adjustSize(): Int = DisplayUtil.pct2px_w(this.toInt())

fun String.marginLeft(): Int = DisplayUtil.pct2px_w(this.toInt())

fun String.marginTop(): Int = DisplayUtil.pct2px_h(this.toInt())

fun String.toIntArray(): IntArray = split(".").map { it.toInt() }.toIntArray()

fun turnOffWifi(wifiManager: WifiManager) {
    try {
        // The setter can throw, for example when the platform refuses the change; the exception is
        // logged and not rethrown.
        wifiManager.isWifiEnabled = false
    } catch (e: Exception) {
        e.printStackTrace().run { OPENLOG.E(" Invoke Wifi is on, turning it off now. method trying to catch exception\r\n$this") }
    }

}


fun createWifiNetworkConfig(name: String, password: String?): WifiConfiguration {
    val config = WifiConfiguration()
    // All five BitSets are cleared first, so only the bits set below end up in the configuration.
    config.allowedAuthAlgorithms.clear()
    config.allowedGroupCiphers.clear()
    config.allowedKeyManagement.clear()
    config.allowedPairwiseCiphers.clear()
    config.allowedProtocols.clear()
    // WifiConfiguration expects a text SSID wrapped in double quotes; the passphrase below is
    // quoted for the same reason.
    config.SSID = "\"$name\""

    // A null password joins an open network: no pre-shared key, key management NONE.
    config.preSharedKey = if (password == null) null else "\"$password\""

    // hiddenSSID true lets the configuration reach networks that do not broadcast their name.
    config.hiddenSSID = true
    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
    // Both TKIP and CCMP are allowed as group and pairwise ciphers, so either cipher on the access
    // point matches.
    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
    config.allowedKeyManagement.set(if (password == null) WifiConfiguration.KeyMgmt.NONE else WifiConfiguration.KeyMgmt.WPA_PSK)
    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
    config.status = WifiConfiguration.Status.ENABLED
    return config
}


// 接入wifi，仅有唯一匹配的已保存配置时直接启用，否则新建配置
fun connectWifi(wifiManager: WifiManager, wifi: String, wifiPassword: String?) {
    val existingConfigs = wifiManager.configuredNetworks
    // Saved SSIDs are stored quoted, so quotes are stripped before comparing. singleOrNull returns
    // null both when nothing matches and when several saved entries match; in either case a new
    // configuration is added.
    val savedConfig: WifiConfiguration? = existingConfigs.singleOrNull { it.SSID.replace("\"", "") == wifi }
    if (savedConfig != null) {
        wifiManager.enableNetwork(savedConfig.networkId, true)
    } else {
        val config = createWifiNetworkConfig(wifi, wifiPassword)
        // addNetwork returns -1 on failure; enableNetwork then returns false and the failure
        // branch logs it.
        val netId = wifiManager.addNetwork(config)
        val enabled = wifiManager.enableNetwork(netId, true)
        if (enabled) {
            OPENLOG.D("Connect to $wifi Success")
        } else {
            OPENLOG.E("Connect to $wifi Failed!")
        }
    }
}

fun checkCurrentNetworkInterface(connectivityManager: ConnectivityManager): Int {
    // activeNetworkInfo is null when there is no active network. Types other than Wi-Fi and
    // Ethernet, such as mobile, also map to UNKNOWN.
    val netInfo = connectivityManager.activeNetworkInfo
    if (netInfo != null) {
        val type = netInfo.type
        when (type) {
            ConnectivityManager.TYPE_WIFI -> return CurrentNetworkInterface.WIFI
            ConnectivityManager.TYPE_ETHERNET -> return CurrentNetworkInterface.ETH
        }
    }
    return CurrentNetworkInterface.UNKNOWN
}

/**
 * Scan-result SSIDs are unquoted, so wifi must be the bare name. any stops at the first match, so
 * logging stops there too.
 */
fun searchWifiExistOrNot(wifiManager: WifiManager, wifi: String?): Boolean =
    wifiManager.scanResults.any { OPENLOG.D("SSID:[${it.SSID}], wifi:[$wifi]"); it.SSID == wifi }

fun checkWifiIsConnected(connectivityManager: ConnectivityManager): Boolean {
    OPENLOG.D("Check the wifi is connected(connecting) or not")
    val wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
    // Returns true while the Wi-Fi link is still connecting, not only when connected; a null
    // NetworkInfo counts as false.
    return wifiInfo?.isConnectedOrConnecting ?: false
}

/*
 * enable the AP with the specified configuration
 */
fun enableWifiAp(context: Context, ssid: String, password: String?) {
    OPENLOG.D("********************* Start to enable ap wifi ************************* ")
    OPENLOG.D("Set SSID :[$ssid], Password : [$password]")
    // A running hotspot is stopped first, then station Wi-Fi is switched off, before the new
    // hotspot is requested.
    if (isWifiApEnable(context)) {
        OPENLOG.E(" **** Disable wifi ap : " + if (disableWifiAp(context)) "Success!!" else "Failed!")
    }
    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    val wifiState = wm.wifiState
    if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
        OPENLOG.D("Current wifi is on, turn it off.")
        wm.setWifiEnabled(false)
    }

    // From API 26 the work goes to startAp, which uses tethering. Note that disableWifiAp and
    // isWifiApEnable switch only above API 26, so on API 26 itself they still take the reflective
    // WifiManager path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startAp(context, ssid, password)
        return
    }

    // Unlike createWifiNetworkConfig, the SSID and password are set unquoted here.
    val wificonfiguration = WifiConfiguration()
    wificonfiguration.SSID = ssid
    wificonfiguration.preSharedKey = password
    wificonfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
    wificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
    wificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
    wificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)

    try {
        // setWifiApEnabled is looked up by name on the runtime WifiManager class. If it is missing
        // or throws, the exception is only printed and the hotspot stays off.
        wm.javaClass.getMethod(
            "setWifiApEnabled",
            WifiConfiguration::class.java,
            Boolean::class.java
        ).apply {
            invoke(
                wm,
                wificonfiguration,
                true
            )
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

/**
 * 取得OnStartTetheringCallback class.
 *
 * @return OnStartTetheringCallback class object, 找不到Class时返回null
 */
fun onStartTetheringCallbackClass(): Class<*>? {
    return try {
        // The nested class is looked up by binary name with '$'. A ClassNotFoundException becomes
        // null, and startAp calls this twice: once for the proxy class and once for the method
        // signature.
        Class.forName("android.net.ConnectivityManager\$OnStartTetheringCallback")
    } catch (ex: ClassNotFoundException) {
        OPENLOG.E(" ******* OnStartTetheringCallbackClass error: Not found it *********")
        ex.printStackTrace()
        null
    }
}

/**
 * 开启Wifi热点
 * @param context Context
 * @param ssid String
 * @param password String?
 */
fun startAp(context: Context, ssid: String, password: String?) {
    val manager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // This configuration is applied through setWifiApConfiguration before tethering starts, so
    // startTethering uses this SSID and password.
    val config = WifiConfiguration()
    config.SSID = ssid
    config.preSharedKey = password
    config.allowedKeyManagement.set(4) // WPA2_PSK，没有设置就是无密码热点
    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)

    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    try {
        val setApConfigMethod =
            wm.javaClass.getMethod(
                "setWifiApConfiguration",
                WifiConfiguration::class.java
            )

        setApConfigMethod.invoke(wm, config)

        // dexmaker generates a subclass of the hidden callback class at runtime and needs a
        // writable cache directory, here codeCacheDir. The handler only logs the two result
        // callbacks and passes every other method to the superclass. It returns null, which fits
        // the void callback methods.
        val onStartTetheringCallback = ProxyBuilder.forClass(onStartTetheringCallbackClass())
            .dexCache(context.codeCacheDir)
            .handler(InvocationHandler { proxy, method, args ->
                when (method.name) {
                    "onTetheringStarted" -> OPENLOG.D(" **** Tethering Started Success! ****")
                    "onTetheringFailed" -> OPENLOG.E(" **** Tethering Started Failed!  *** ")
                    else -> ProxyBuilder.callSuper(proxy, method, *args)
                }
                null
            }).build()

        // getDeclaredMethod looks only at the runtime class itself, so the four-argument
        // startTethering must be declared there; otherwise the NoSuchMethodException branch logs
        // it.
        val startTetheringMethod: Method =
            manager.javaClass.getDeclaredMethod(
                "startTethering",
                Int::class.java,
                Boolean::class.java,
                onStartTetheringCallbackClass(),
                Handler::class.java
            )

        // TYPE_MOBILE supplies the int 0 as the first argument, false is the boolean argument, and
        // a null Handler is passed for the callback.
        startTetheringMethod.invoke(manager, ConnectivityManager.TYPE_MOBILE, false, onStartTetheringCallback, null)

    } catch (ex: NoSuchMethodException) {
        OPENLOG.E("Catch NoSuchMethodException")
        ex.printStackTrace()
    } catch (ex: Exception) {
        OPENLOG.E("Start AP got a error")
        ex.printStackTrace()
    }
}

/**
 * Disable the AP
 */
fun disableWifiAp(context: Context): Boolean {
    OPENLOG.D("************** DISABLE wifi ap ******************")
    // Above API 26 stopAp does the work; at or below it the hotspot is switched off through the
    // legacy reflective calls.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) return stopAp(context)
    var result = false
    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    try {
        // The current hotspot configuration is read first so the same one can be passed back to
        // setWifiApEnabled with false.
        var method = wm.javaClass.getMethod("getWifiApConfiguration")
        method.isAccessible = true
        val config = method.invoke(wm)
        method = wm.javaClass.getMethod(
            "setWifiApEnabled",
            WifiConfiguration::class.java,
            Boolean::class.java
        )
        // The Boolean returned by setWifiApEnabled becomes the result; any exception leaves it
        // false.
        result = method.invoke(wm, config, false) as Boolean
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}

/**
 * 停止Wifi热点
 * 
 * @param context Context
 * @return Boolean
 */
fun stopAp(context: Context): Boolean {
    // Stays false unless one of the reflective stopTethering calls completes.
    var returnVal = false
    val manager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    try {
        val stopTetheringMethod =
            manager.javaClass.getDeclaredMethod("stopTethering", Int::class.java)
        // The single-argument stopTethering is tried first. Only a NoSuchMethodException falls
        // through to the (int, String) form with the package name. Any other failure leaves the
        // result false; a method that returns nothing counts as success.
        returnVal = stopTetheringMethod.invoke(manager, ConnectivityManager.TYPE_MOBILE) as Boolean? ?: true
    } catch (e: NoSuchMethodException) {
        e.printStackTrace()
        OPENLOG.E("catch a error use 1 params, now try with 2")
        try {
            val stopTetheringMethod =
                manager.javaClass.getDeclaredMethod(
                    "stopTethering",
                    Int::class.java,
                    String::class.java
                )
            // The cast is to a non-null Boolean, so a void method or failure here throws inside
            // the inner try and the result stays false.
            returnVal = stopTetheringMethod.invoke(
                manager,
                ConnectivityManager.TYPE_MOBILE,
                context.packageName.toString()
            ) as Boolean
        } catch (e1: Exception) {
            OPENLOG.E("Disable ap got a ERROR")
            e1.printStackTrace()
        }
    } catch (ex: Exception) {
        OPENLOG.E("Disable ap got a ERROR")
        ex.printStackTrace()
    }
    return returnVal
}

/**
 * 查看WifiAP是否已在开启状态
 * 
 * @param context Context
 * @return Boolean 是否开启
 */
fun isWifiApEnable(context: Context): Boolean {
    OPENLOG.D(" ***** Check is wifi ap enable *** ")
    // Above API 26 the check goes to isTetherActive; otherwise the reflective AP state is compared
    // with WifiManager's enabled constant.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) return isTetherActive(context)
    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    try {
        val method = wm.javaClass.getDeclaredMethod("getWifiApState")
        val apState = method.invoke(wm)
        // 这个参数定义在WifiManager 中，source/frameworks/base/wifimanager中
        // 获取它的值
        val enabledField = wm.javaClass.getDeclaredField("WIFI_AP_STATE_ENABLED")
        val enabledState = enabledField.get(wm)
        // Kotlin == on the two boxed values calls equals, so Integers that are equal in value
        // match even though they are separate objects.
        if (apState == enabledState) {
            //热点已开启
            return true
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

/**
 * 查询是否已开启Tethered Mode
 * 
 * @param context Context
 * @return Boolean 是否已开启
 */
fun isTetherActive(context: Context): Boolean {
    OPENLOG.D(" ***** Check is wifi tethering enable *** ")
    return try {
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any non-empty array of tethered interface names returns true, whatever kind of tethering
        // they belong to; lookup or invoke failures return false.
        val method = manager.javaClass.getDeclaredMethod("getTetheredIfaces")
        (method.invoke(manager) as Array<*>).isNotEmpty()
    } catch (ex: Exception) {
        ex.printStackTrace()
        false
    }
}

/**
 * 根据arp检测Wifi热点是否有设备接入
 * 
 * @return Boolean 是否有设备接入
 */
fun isWifiApClientConnected(): Boolean {
    // A null or empty result from WFDArpImpl.readFile means no client. Otherwise a line must
    // contain "192.168.43" and must not carry the all-zero MAC.
    val arp = WFDArpImpl.readFile("wlan0") ?: return false
    if (arp.isEmpty()) return false
    val info = arp.firstOrNull { it.contains("192.168.43") && !it.contains("00:00:00:00:00:00") }
    if (info.isNullOrEmpty()) return false
    return true
}


@Suppress("NewApi")
fun ShortArray.toByteArray(): ByteArray {
    // ByteBuffer defaults to big-endian, so each short gives its high byte first: [0x0102] becomes
    // [1, 2].
    val byteBuffer: ByteBuffer = ByteBuffer.allocate(this.size * 2)
    for (i in 0 until this.size) {
        byteBuffer.putShort(this[i])
    }
    return byteBuffer.array()
}

fun IntArray?.equalIntArray(intArray2: IntArray?): Boolean {
    // Arrays.equals treats two nulls as equal and a null against a non-null array as unequal, so
    // this works on nullable receivers.
    return Arrays.equals(this, intArray2)
}

fun getLocalMacAddressFromIp(ip: InetAddress): String? {
    var strMacAddr: String? = null
    try {
        // When no interface holds ip or it has no hardware address, a NullPointerException is
        // thrown and caught, and the result stays null.
        val networkInterface = NetworkInterface.getByInetAddress(ip)
        val macADDR: ByteArray = networkInterface.getHardwareAddress()
        val buf = StringBuffer()
        for (i in macADDR.indices) {
            if (i != 0) buf.append(':')
            // Masking with 0xFF turns negative bytes into 0..255, and single digits are
            // zero-padded: byte 10 gives "0a", which becomes "0A" after uppercasing.
            var str = Integer.toHexString(macADDR[i].toInt() and 0xFF)
            if (str.length == 1) str = "0$str"
            buf.append(str)
        }
        strMacAddr = buf.toString()
        strMacAddr = strMacAddr.uppercase()
    } catch (e: Exception) {
    }
    return strMacAddr
}

/**
 * 获取保存的房间名
 * 
 * @param context Context
 * @return RoomName
 */
fun getRoomName(context:Context): String? {
    // Reads the private preferences file "LocalConfigSharePreference"; when "dev_roomname" was
    // never saved, the default "" is returned.
    val localConfigSharePreference:SharedPreferences = context.getSharedPreferences("LocalConfigSharePreference",
        Context.MODE_PRIVATE)
    return localConfigSharePreference.getString("dev_roomname","")
}

/**
 * 将4个字节的byte数组转成一个int
 *
 * @param params 字节数组
 * @return 生成的int
 */
fun byteArrayToInt(params: ByteArray): Int {
    // Reads exactly the first four bytes, big-endian, the opposite order to intToIntArray: [0, 0,
    // 1, 2] gives 258. Fewer than four bytes throws ArrayIndexOutOfBoundsException.
    var value = 0
    for (i in 0..3) {
        val shift = (4 - 1 - i) * 8
        // Infix calls group left to right, so the mask is applied before the shift: (b and 0xFF)
        // shl shift.
        value += params[i].toInt() and 0x000000FF shl shift
    }
    return value
}

/**
 * These three fields hold the previous sample shared by all callers: time in ms, total received
 * bytes, and the last computed speed.
 */
private var m_lSysNetworkSpeedLastTs: Long = 0
private var m_lSysNetworkLastBytes: Long = 0
private var m_fSysNetworkLastSpeed = 0f

/**
 * 计算系统网络的下载速度
 * 
 * @return 下载速度 kb/s
 */
fun getSysNetworkDownloadSpeed(): Float {
    // The speed is the byte delta divided by the millisecond delta, which is bytes/ms or roughly
    // kB/s: 500000 bytes over 1000 ms gives 500. The first call compares against the zero
    // baseline, so useful figures start from the second call.
    val systemTs = System.currentTimeMillis()
    val nowbytes: Long = TrafficStats.getTotalRxBytes()
    val tsInverse = systemTs - m_lSysNetworkSpeedLastTs
    val speed = (nowbytes - m_lSysNetworkLastBytes) * 1.0f
    // When two calls land in the same millisecond, the previous speed is returned, but the
    // baseline below still moves forward.
    if (tsInverse > 0) m_fSysNetworkLastSpeed = speed / tsInverse
    m_lSysNetworkSpeedLastTs = systemTs
    m_lSysNetworkLastBytes = nowbytes
    return m_fSysNetworkLastSpeed
}
