/*
 * Collects small helpers shared by the UI and the service: settings reads from two multi-process
 * MMKV stores, IP-literal validation, asset paths and text, a blocking HTTP GET, DNS list and
 * locale lookup, and starting or stopping the VPN service. isIpAddress strips any CIDR prefix and
 * brackets, tests IPv4 with the shared IPV4 regex, and hands text containing a colon to isIpv6.
 * Most helpers turn bad input or failures into a fallback value (empty string, default, false,
 * empty list) instead of throwing.
 */
package com.network.naiyou.app.util

import android.content.Context
import android.net.VpnService
import com.network.naiyou.R
import com.network.naiyou.app.extension.toast
import com.network.naiyou.bg.V2RayServiceManager
import com.tencent.mmkv.MMKV
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

/**
 * 杂项工具。
 */
object Utils {

    /**
     * Multi-process mode lets the UI process and the service process read each other's writes to
     * these stores.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    /** 远程 DNS 的缺省值（pref_remote_dns 未设时），逗号分隔。 */
    private const val DEFAULT_REMOTE_DNS = "8.8.8.8,1.1.1.1"

    /**
     * Each octet accepts 0–255 without leading zeros: "255" matches 25[0-5], "199" matches 1\d\d
     * and "7" matches [1-9]?\d, while "01" and "256" fail.
     */
    private val IPV4 = Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$")
    /**
     * This only filters characters; isIpv6 checks the group structure.
     */
    private val IPV6_CHARS = Regex("^[0-9a-fA-F:.]+$")

    /** 解析整数，null、空串或非数字时返回 default。 */
    fun parseInt(str: String?, default: Int): Int {
        // Whitespace is trimmed, so " 42 " gives 42, while "4.2" or a value beyond Int range gives
        // default.
        return str?.trim()?.toIntOrNull() ?: default
    }

    /**
     * 是否是 IP 地址（IPv4 或 IPv6，可带 /前缀长度 的 CIDR 写法，IPv6 可带 [ ]）。
     * 域名返回 false。
     */
    fun isIpAddress(value: String): Boolean {
        var addr = value.trim()
        if (addr.isEmpty()) return false
        var prefix: String? = null
        val slash = addr.indexOf('/')
        if (slash >= 0) {
            prefix = addr.substring(slash + 1)
            addr = addr.substring(0, slash)
        }
        // Brackets are removed after the prefix split, so "[::1]/64" becomes "::1" with prefix
        // "64".
        addr = addr.removePrefix("[").removeSuffix("]")
        return when {
            IPV4.matches(addr) -> prefix == null || prefix.toIntOrNull() in 0..32
            addr.contains(':') -> isIpv6(addr) && (prefix == null || prefix.toIntOrNull() in 0..128)
            else -> false
        }
    }

    private fun isIpv6(addr: String): Boolean {
        if (!IPV6_CHARS.matches(addr)) return false
        // An embedded IPv4 tail ("::ffff:1.2.3.4") counts as two groups.
        val lastColon = addr.lastIndexOf(':')
        val tail = addr.substring(lastColon + 1)
        val hasV4Tail = tail.contains('.')
        if (hasV4Tail && !IPV4.matches(tail)) return false
        val head = if (hasV4Tail) addr.substring(0, lastColon + 1) + "0:0" else addr
        if (head.contains(":::")) return false
        val doubleColons = Regex("::").findAll(head).count()
        if (doubleColons > 1) return false
        val groups = head.split(':')
        val nonEmpty = groups.filter { it.isNotEmpty() }
        if (nonEmpty.any { it.length > 4 || it.contains('.') }) return false
        // "1::2" splits to ["1","","2"] with one "::" and two groups, so it passes; without "::",
        // exactly eight non-empty groups are needed, so "1:2:3" fails.
        return if (doubleColons == 1) nonEmpty.size <= 7 else groups.size == 8 && nonEmpty.size == 8
    }

    /** 用户资源目录（geo 文件等），不存在时创建。 */
    fun userAssetPath(context: Context?): String {
        if (context == null) return ""
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used instead.
        val dir = context.getExternalFilesDir("assets") ?: File(context.filesDir, "assets")
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    /** 读 assets 里的文本文件；不存在或读失败时为空串。 */
    fun readTextFromAssets(context: Context?, fileName: String): String {
        if (context == null) return ""
        return try {
            context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            ""
        }
    }

    /** 新的随机 id（32 位十六进制，不带横线）。 */
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * GET url 的正文（UTF-8）；timeout 为连接与读取各自的超时毫秒。
     * 非 2xx 或出错时为空串。阻塞调用。
     */
    fun getUrlContent(url: String, timeout: Int): String {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.useCaches = false
            // This return still runs the finally block, so the connection is disconnected without
            // reading the body.
            if (conn.responseCode !in 200..299) return ""
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            Log.d("com.work.naiyou", "getUrlContent $url failed: $e")
            ""
        } finally {
            conn?.disconnect()
        }
    }

    /** 远程 DNS 服务器列表：设置 pref_remote_dns（逗号或空白分隔），未设时为公共 DNS。 */
    fun getRemoteDnsServers(): List<String> {
        val raw = settingsStorage.decodeString("pref_remote_dns")
        val servers = parseDnsList(raw)
        // A value made only of separators parses to an empty list and also falls back to the
        // defaults.
        return servers.ifEmpty { parseDnsList(DEFAULT_REMOTE_DNS) }
    }

    private fun parseDnsList(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split(',', ';', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * 界面语言：设置 pref_language（如 "en"、"zh-CN"、"zh-rTW"）；未设或 "auto" 时跟随系统。
     */
    fun getLocale(context: Context): Locale {
        val lang = settingsStorage.decodeString("pref_language")
        if (lang.isNullOrBlank() || lang == "auto") {
            val locales = context.resources.configuration.locales
            return if (locales.isEmpty) Locale.getDefault() else locales[0]
        }
        // "zh-rTW" becomes "zh-TW" and "zh_CN" becomes "zh-CN" before the BCP 47 parse.
        return Locale.forLanguageTag(lang.replace("-r", "-").replace('_', '-'))
    }

    /** 让正在运行的服务停下（两套内核的服务都认 key 4）。 */
    fun stopVService(context: Context) {
        MessageUtil.sendMsg2Service(context, 4, "")
    }

    /**
     * 从小部件等界面外入口启动 VPN。未选节点、或 VPN 模式下尚未获得系统 VPN 授权（授权对话框
     * 只能由界面弹出）时只提示，返回 false；否则交给 V2RayServiceManager 启动并返回 true。
     */
    fun startVServiceFromToggle(context: Context): Boolean {
        if (mainStorage.decodeString("SELECTED_SERVER").isNullOrEmpty()) {
            context.toast(R.string.app_tile_first_use)
            return false
        }
        // A missing pref_mode counts as VPN mode.
        val mode = settingsStorage.decodeString("pref_mode") ?: "VPN"
        // prepare returns a consent Intent while permission is missing, and only an Activity can
        // show it.
        if (mode == "VPN" && VpnService.prepare(context) != null) {
            context.toast(R.string.toast_permission_denied)
            return false
        }
        V2RayServiceManager.startV2Ray(context)
        return true
    }
}
