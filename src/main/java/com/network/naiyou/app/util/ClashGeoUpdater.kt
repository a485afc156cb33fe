package com.network.naiyou.app.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

/** GEO 数据（geosite.dat / Country.mmdb）安装与按需更新。 */
object ClashGeoUpdater {
    private const val TAG = "ClashGeoUpdater"
    private const val KEY_LAST_UPDATE = "clash_geo_last_update"
    private const val KEY_ASSET_VERSION = "clash_geo_asset_version"  // 已安装的内置 asset 版本
    private const val ASSET_VERSION = 1
    private const val UPDATE_INTERVAL_MS = 24L * 60 * 60 * 1000  // 每天一次

    const val GEOSITE = "geosite.dat"
    const val MMDB = "Country.mmdb"

    /**
     * Multi-process mode shares the update time and asset version with other processes that open
     * the same MMKV id.
     */
    private val storage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    /**
     * Insertion-ordered, so installs, downloads and localInfo handle geosite first, then the mmdb.
     */
    private val targets = linkedMapOf(
        GEOSITE to "https://raw.githubusercontent.com/MetaCubeX/meta-rules-dat/release/geosite.dat",
        MMDB to "https://raw.githubusercontent.com/MetaCubeX/meta-rules-dat/release/country.mmdb",
    )

    /**
     * Creates the directory if it is missing; ready() and localInfo() build the same path without
     * creating it.
     */
    fun dir(context: Context): File = File(context.filesDir, "clash").apply { mkdirs() }

    fun ready(context: Context): Boolean {
        val d = File(context.filesDir, "clash")
        return File(d, GEOSITE).exists() && File(d, MMDB).exists()
    }

    /** 把 assets 中打包的 geo 数据释放到目录；已安装版本低于 ASSET_VERSION 时覆盖已有文件。 */
    fun installFromAssets(context: Context) {
        val d = dir(context)
        // True on a fresh install (stored 0 < 1) or after ASSET_VERSION is raised, so the bundled
        // files replace older ones.
        val forceOverwrite = storage.decodeInt(KEY_ASSET_VERSION, 0) < ASSET_VERSION
        for (name in targets.keys) {
            val out = File(d, name)
            if (out.exists() && !forceOverwrite) continue
            try {
                context.assets.open("clash/$name").use { input ->
                    val tmp = File(d, "$name.tmp")
                    tmp.outputStream().use { input.copyTo(it) }
                    if (out.exists()) out.delete()
                    tmp.renameTo(out)
                }
                Log.d(TAG, "installed bundled $name")
            } catch (e: Exception) {
                Log.w(TAG, "install asset $name failed: $e")
            }
        }
        // Recorded after the loop whatever each file's outcome, so later calls only fill in files
        // that are missing.
        storage.encode(KEY_ASSET_VERSION, ASSET_VERSION)
    }

    /**
     * 满足间隔（或 force）时，后台经本机 HTTP 代理 127.0.0.1:socksPort 下载最新 geo。
     * 失败只打日志。成功后记录更新时间。
     */
    fun maybeUpdate(context: Context, socksPort: Int, force: Boolean = false) {
        val last = storage.decodeLong(KEY_LAST_UPDATE, 0L)
        val now = System.currentTimeMillis()
        // Skips when the last success was 0 to 24 hours ago; for example, last = now − 1 h gives
        // 3,600,000, which is inside the range. A stored 0 or a clock set back (negative
        // difference) falls outside the range and starts an update.
        if (!force && (now - last) in 0 until UPDATE_INTERVAL_MS) return
        GlobalScope.launch(Dispatchers.IO) {
            val ok = downloadAll(context, socksPort)
            if (ok) {
                // Stores the time taken before the download began, not the time it finished.
                storage.encode(KEY_LAST_UPDATE, now)
                Log.d(TAG, "clash geo updated via proxy port $socksPort (生效于下次连接)")
            }
        }
    }

    /**
     * 经本机 HTTP 代理 127.0.0.1:socksPort 下载最新 geo，结果经主线程回调 onResult。
     */
    fun updateNow(context: Context, socksPort: Int, onResult: (Boolean) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            val ok = downloadAll(context, socksPort)
            if (ok) storage.encode(KEY_LAST_UPDATE, System.currentTimeMillis())
            // Posts the result to the main thread whether or not the download succeeded.
            Handler(Looper.getMainLooper()).post { onResult(ok) }
        }
    }

    /** 各 geo 文件当前大小与最近修改时间（不存在时为 0）。 */
    fun localInfo(context: Context): List<Triple<String, Long, Long>> {
        val d = File(context.filesDir, "clash")
        return targets.keys.map { name ->
            val f = File(d, name)
            Triple(name, if (f.exists()) f.length() else 0L, if (f.exists()) f.lastModified() else 0L)
        }
    }

    /** 上次成功更新时间（毫秒），0 表示未更新过。 */
    fun lastUpdateTime(): Long = storage.decodeLong(KEY_LAST_UPDATE, 0L)

    /** 逐个下载并替换 geo 文件；任一失败返回 false。 */
    private fun downloadAll(context: Context, socksPort: Int): Boolean {
        val d = dir(context)
        var allOk = true
        for ((name, url) in targets) {
            // Keeps going after a failure, so every file is tried and the ones that succeed are
            // replaced even if another fails.
            if (!downloadViaProxy(url, File(d, name), socksPort)) allOk = false
        }
        return allOk
    }

    /** 经本机 HTTP 代理 127.0.0.1:socksPort 下载一个 geo 文件并替换；失败记日志返回 false。 */
    private fun downloadViaProxy(url: String, dest: File, socksPort: Int): Boolean {
        var opened: HttpURLConnection? = null
        return try {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", socksPort))
            val conn = URL(url).openConnection(proxy) as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Connection", "close")
            opened = conn
            val code = conn.responseCode
            // Redirects are followed before this point, so the check applies to the final
            // response.
            if (code !in 200..299) {
                Log.d(TAG, "download $url -> HTTP $code")
                return false
            }
            // The whole body is read into memory before anything is written, so a failed read
            // leaves the existing file untouched.
            val bytes = conn.inputStream.use { it.readBytes() }
            // Bodies under 1 KiB are rejected as not being real data files.
            if (bytes.size < 1024) {  // 过小视为无效下载
                Log.d(TAG, "download $url -> too small ${bytes.size}B")
                return false
            }
            val tmp = File(dest.parentFile, dest.name + ".tmp")
            tmp.writeBytes(bytes)
            if (dest.exists()) dest.delete()
            val ok = tmp.renameTo(dest)
            Log.d(TAG, "updated ${dest.name} (${bytes.size}B) moved=$ok")
            ok
        } catch (e: Exception) {
            Log.d(TAG, "download $url failed: $e")
            false
        } finally {
            // Runs on every path, including the early returns for a bad status or size.
            opened?.disconnect()
        }
    }
}
