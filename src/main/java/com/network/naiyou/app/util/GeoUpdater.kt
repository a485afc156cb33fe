package com.network.naiyou.app.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.mmkv.MMKV
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 规则集(.srs)更新：联网拉取最新的 geosite/geoip(.srs)，
 * 保存到 filesDir/sing-box/srs/。
 *
 * 下载时设置 HTTP 代理走本地入站(127.0.0.1:socksPort)，
 * 与内核流量同通道出去。更新的 .srs 于下次连接时生效。
 */
object GeoUpdater {
    private const val TAG = "GeoUpdater"
    private const val KEY_LAST_UPDATE = "srs_last_update"
    private val settingsStorage: MMKV by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private const val UPDATE_INTERVAL_MS = 24 * 60 * 60 * 1000L

    /**
     * 拉取清单：文件名 -> 在线来源URL（SagerNet 的 rule-set 分支）。
     */
    private val targets = linkedMapOf(
        "geosite-cn.srs" to "https://raw.githubusercontent.com/SagerNet/sing-geosite/rule-set/geosite-cn.srs",
        "geoip-cn.srs" to "https://raw.githubusercontent.com/SagerNet/sing-geoip/rule-set/geoip-cn.srs",
    )

    /** 距离上次更新超 1 天则在后台更新；force=true 时忽略间隔强制更新。借助已连接的 sing-box。 */
    fun maybeUpdate(context: Context, socksPort: Int, force: Boolean = false) {
        val last = settingsStorage.decodeLong(KEY_LAST_UPDATE, 0L)
        val now = System.currentTimeMillis()
        // Skips only when the elapsed time is from 0 up to just under 24 hours. A negative
        // difference, from a stored time in the future, still lets the update run, and so does a
        // first run, where last is 0.
        if (!force && (now - last in 0..<UPDATE_INTERVAL_MS)) return

        GlobalScope.launch(Dispatchers.IO) {
            val dir = File(context.filesDir, "sing-box/srs")
            dir.mkdirs()
            var allOk = true
            for ((name, url) in targets) {
                if (!downloadViaProxy(url, File(dir, name), socksPort)) allOk = false
            }
            if (allOk) {
                // Stores now, which was read before the downloads began, so the next interval
                // counts from the start of this run.
                settingsStorage.encode(KEY_LAST_UPDATE, now)
                Log.d(TAG, "rule-set updated via sing-box proxy port $socksPort (生效于下次连接)")
            }
        }
    }

    /** 手动立即更新，回调结果到主线程。 */
    fun updateNow(context: Context, socksPort: Int, onResult: (Boolean) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            val dir = File(context.filesDir, "sing-box/srs")
            dir.mkdirs()
            var allOk = true
            for ((name, url) in targets) {
                if (!downloadViaProxy(url, File(dir, name), socksPort)) allOk = false
            }
            if (allOk) settingsStorage.encode(KEY_LAST_UPDATE, System.currentTimeMillis())
            // The callback is posted to the main thread even on failure, and receives false if any
            // target failed.
            Handler(Looper.getMainLooper()).post { onResult(allOk) }
        }
    }

    fun localInfo(context: Context): List<Triple<String, Long, Long>> {
        // -> name, size(bytes), fileMtime
        val dir = File(context.filesDir, "sing-box/srs")
        return targets.keys.map { name ->
            val file = File(dir, name)
            Triple(
                name,
                if (file.exists()) file.length() else 0,
                if (file.exists()) file.lastModified() else 0
            )
        }
    }

    fun lastUpdateTime(): Long = settingsStorage.decodeLong(KEY_LAST_UPDATE, 0)

    private fun downloadViaProxy(urlStr: String, dest: File, socksPort: Int): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", socksPort))
            conn = URL(urlStr).openConnection(proxy) as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Connection", "close")
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.d(TAG, "download $urlStr -> HTTP $code")
                return false
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            // A body under 64 bytes is rejected and the existing file is left untouched.
            if (bytes.size < 64) {
                Log.d(TAG, "download $urlStr -> too small ${bytes.size}B")
                return false
            }
            // The whole body goes to a .tmp sibling first, so a failed write never truncates the
            // current file. The old file is deleted before renameTo.
            File(dest.parentFile, "${dest.name}.tmp").writeBytes(bytes)
            if (dest.exists()) dest.delete()
            val ok = File(dest.parentFile, "${dest.name}.tmp").renameTo(dest)
            Log.d(TAG, "updated ${dest.name} (${bytes.size}B) moved=$ok")
            ok
        } catch (e: Exception) {
            // Any exception, including a refused proxy connection or a timeout, yields false, and
            // the finally block still disconnects.
            Log.d(TAG, "download $urlStr failed: $e"); false
        } finally {
            conn?.disconnect()
        }
    }
}
