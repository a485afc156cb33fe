/*
 * Runs the embedded Velo core inside the process and drives it through a local control socket.
 * start writes the config, launches the core, and connects a VeloCtlClient that answers calls and
 * also pushes events into onEvent. It then subscribes to traffic, registers a network callback and
 * starts a watcher thread, and stopLocked undoes all of this. The lifecycle methods share one
 * lock. The query methods take no lock: they read the volatile ctl once and work on that snapshot.
 */
package com.network.naiyou.bg.kernel.velo

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import com.network.naiyou.app.util.Log
import com.network.naiyou.bg.kernel.ProxyKernel
import com.network.naiyou.bg.kernel.RouteMode
import com.network.naiyou.bg.kernel.Traffic
import com.network.naiyou.bg.kernel.VpnHost
import com.dalvetia.core.VeloCore
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Velo 内核对接：经 [VeloCore] 内嵌运行。
 * 生命周期用 [lifecycleLock]（与 stop/attachTun/detachTun 全串行）；状态字段 @Volatile，
 * running 单读 ctl 引用 → 永远是「已完整提交的 ctl + core」快照。
 */
class VeloKernel : ProxyKernel {

    // start/stop/attach/detach 全串行化。
    private val lifecycleLock = Any()

    /**
     * Thread created by watch; stopLocked interrupts it and clears this field.
     */
    @Volatile private var watcher: Thread? = null
    /**
     * Flag owned by the current watcher; stopLocked sets it so that a deliberate shutdown is never
     * reported as an unexpected exit.
     */
    @Volatile private var stopFlag: AtomicBoolean? = null
    /**
     * Assigned only after VeloCore.start returned 0 and the connect succeeded. A non-null value is
     * what running, attachTun, detachTun and every control call test for.
     */
    @Volatile internal var ctl: VeloCtlClient? = null
    /**
     * Kept so that reload can rewrite the same file and point the core at its path.
     */
    @Volatile private var confFile: File? = null
    /**
     * Filled only by "traffic" events. It stays null until the first push and is reset to null by
     * stopLocked.
     */
    @Volatile private var now: Traffic? = null
    @Volatile private var total: Traffic? = null
    @Volatile override var lastError: String? = null
        private set

    // running 单读 ctl 引用：永远是「已完整提交的 ctl + core」快照（start 半途抛异常不会被判成活）。
    override val running: Boolean get() = ctl != null && VeloCore.isRunning()

    override fun start(conf: String, workdir: String, logFile: String, host: VpnHost?) {
        // 失败时回收后把异常抛给调用方。
        synchronized(lifecycleLock) {
            // Tears down any previous run first, because the config file and socket path below are
            // reused.
            stopLocked()
            lastError = null
            try {
                // Changes the environment of the whole process, not just the core.
                Os.setenv("TMPDIR", workdir, true)
                val c = File(workdir, "velo.conf").apply { writeText(conf) }
                // Removes a leftover socket file so the core can create a fresh one at the same
                // path.
                val sock = File(workdir, "velo-ctl.sock").apply { delete() }
                confFile = c
                VeloCore.bindVpn(host?.service)
                val rc = VeloCore.start(c.absolutePath, sock.absolutePath)
                // A non-zero code is turned into an exception, so the catch below cleans up and
                // rethrows.
                if (rc != 0) throw IOException("VeloCore.start rc=$rc")
                // ctl is assigned only here. Any throw before this line leaves it null, so running
                // stays false. Pushed events are routed to onEvent.
                ctl = VeloCtlClient.connect(sock.absolutePath, 10_000, {},
                    { event, data -> onEvent(event, data) })
                // 订阅流量推送，间隔 1000 ms。
                ctl!!.call("traffic.subscribe", JSONObject().put("intervalMs", 1000))
                // Registered after ctl exists, because the callback calls closeConnections, which
                // does nothing without ctl.
                host?.let(::registerNetworkCallback)
                watch()
            } catch (e: Exception) {
                lastError = e.message ?: e.toString()
                stopLocked()      // 回收半成品（close ctl + VeloCore.stop），不置任何残留 → running 自然 false
                throw e
            }
        }
    }

    // 仅「未连接」时由本方关闭 tunFd。
    @Throws(IOException::class)
    override fun attachTun(tunFd: Int) {
        synchronized(lifecycleLock) {
            // With no running kernel, nothing else takes the descriptor, so it is adopted and
            // closed here before throwing.
            if (ctl == null) {
                try { ParcelFileDescriptor.adoptFd(tunFd).close() } catch (_: Exception) {}
                throw IOException("kernel not running")
            }
            // The MTU is read from settings on every attach. A false result becomes an
            // IOException.
            if (!VeloCore.tunAttach(tunFd, VeloSettings.load().mtu))
                throw IOException("tunAttach failed")
        }
    }

    override fun detachTun() {
        synchronized(lifecycleLock) {
            // Does nothing when not running; stopLocked detaches on its own.
            if (ctl != null) VeloCore.tunDetach()
        }
    }

    override fun testGroup(group: String): Map<String, Int>? {
        val c = ctl ?: return null
        return try {
            // Each node gets its own timeout inside the request, and the whole call may wait 120
            // s. For example, a reply of {"delays":{"a":120,"b":0}} becomes mapOf("a" to 120, "b"
            // to 0).
            val delays = c.call("proxies.groupDelay",
                JSONObject().put("group", group)
                    .put("timeoutMs", GROUP_TEST_NODE_TIMEOUT_MS),
                // 整组总超时
                GROUP_TEST_TIMEOUT_MS).getJSONObject("delays")
            buildMap { delays.keys().asSequence().forEach { put(it, delays.getInt(it)) } }
        } catch (e: Exception) {
            Log.e(TAG, "Velo testGroup failed: $e")
            null
        }
    }

    override fun cancelDiagnose(runId: String) {
        val c = ctl ?: return
        try {
            c.call("proxies.diagnose.cancel", JSONObject().put("runId", runId))
        } catch (e: Exception) {
            Log.e(TAG, "Velo cancelDiagnose failed: $e")
        }
    }

    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    override fun diagnose(name: String, test: String, extra: JSONObject?): String {
        // Unlike testGroup, this throws instead of returning null when the kernel is not running.
        val c = ctl ?: throw IOException("内核未运行")
        // The extra keys are copied after name and test, so an extra "name" or "test" value
        // overrides them.
        val req = JSONObject().put("name", name).put("test", test).apply {
            // 透传调用方附加的字段
            extra?.keys()?.forEach { put(it, extra[it]) }
        }
        // Returns as soon as a runId is issued. Progress arrives later as diag or diag.done events
        // through onDiagEvent, and cancelDiagnose takes the same runId.
        return c.call("proxies.diagnose", req).getString("runId")
    }

    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    override fun delay(name: String, timeoutMs: Int): Int {
        val c = ctl ?: throw IOException("内核未运行")
        // The reply wait is 5 s longer than the probe timeout. For example, timeoutMs 3000 waits
        // up to 8000 ms, so the core's own timeout is reported first.
        return c.call("proxies.delay", JSONObject().put("name", name)
            .put("timeoutMs", timeoutMs), timeoutMs + 5_000L).getInt("delayMs")
    }

    override fun setPaused(paused: Boolean) {
        val c = ctl ?: return
        try { c.call(if (paused) "system.sleep" else "system.wake") } catch (e: Exception) {
            Log.e(TAG, "Velo setPaused failed: $e")
        }
    }

    override fun closeConnections() {
        val c = ctl ?: return
        try { c.call("connections.closeAll") } catch (e: Exception) {
            Log.e(TAG, "Velo closeConnections failed: $e")
        }
    }

    /**
     * Combines the status reply with the rules array from providers.list; a missing array becomes
     * empty.
     */
    override fun debugJson(): String? {
        val c = ctl ?: return null
        return try {
            JSONObject()
                .put("status", c.call("status"))
                .put("rules", c.call("providers.list").optJSONArray("rules") ?: JSONArray())
                .toString()
        } catch (e: Exception) {
            Log.e(TAG, "Velo debugJson failed: $e")
            null
        }
    }

    // 看门狗：内核意外退出时触发 onUnexpectedExit。
    private fun watch() {
        // A fresh flag for each run, so an old watcher can never be revived by a new run.
        val flag = AtomicBoolean(false)
        stopFlag = flag
        val t = Thread({
            try {
                // Polls every 500 ms and ends when the flag is set or the core has stopped.
                while (!flag.get() && VeloCore.isRunning()) Thread.sleep(500)
            } catch (ignored: InterruptedException) { return@Thread }
            // Reached with the flag clear only when the core stopped by itself. onUnexpectedExit
            // then runs on this watcher thread.
            if (!flag.get()) {
                lastError = "velo kernel exited"
                Log.e(TAG, "Velo core exited unexpectedly -> notify for self-heal")
                onUnexpectedExit?.invoke()
            }
        }, "velo-watch").apply { isDaemon = true }
        t.start()
        watcher = t
    }

    @Volatile
    private var networkCallback: Pair<ConnectivityManager, ConnectivityManager.NetworkCallback>? = null

    private fun registerNetworkCallback(host: VpnHost) {
        val cm = host.service.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            // 新网络可用时断开旧连接，使其在新网络上重建
            override fun onAvailable(network: Network) {
                // Only networks with internet capability trigger the call. closeConnections is a
                // no-op once ctl is gone.
                if (cm.getNetworkCapabilities(network)
                        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                ) closeConnections()
            }
        }
        // API 24+ 跟踪默认网络；低版本改用「可上网且非 VPN」的网络请求。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) cm.registerDefaultNetworkCallback(cb)
        else cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), cb)
        // Stored so that stopLocked can unregister this exact callback.
        networkCallback = cm to cb
    }

    @Volatile
    override var onUnexpectedExit: (() -> Unit)? = null

    override fun trafficNow(): Traffic? = now
    override fun trafficTotal(): Traffic? = total

    @Volatile
    override var onDiagEvent: ((event: String, data: JSONObject) -> Unit)? = null

    @Volatile
    override var onGroupDelayItem: ((group: String, member: String, delayOrZero: Int) -> Unit)? = null

    // 控制通道事件回调（字符串事件名）。
    internal fun onEvent(event: String, data: JSONObject) {
        when (event) {
            "traffic" -> {
                now = Traffic(data.optLong("upBps"), data.optLong("downBps"))
                total = Traffic(data.optLong("upTotal"), data.optLong("downTotal"))
            }
            "diag", "diag.done" -> onDiagEvent?.invoke(event, data)
            // 组测速逐成员的延迟结果。
            "group.delay" -> onGroupDelayItem?.invoke(
                data.optString("group"), data.optString("member"), data.optInt("delayMs"))
        }
    }

    override fun stop() {
        synchronized(lifecycleLock) {   // 与 start/attachTun/detachTun 同一临界区
            stopLocked()
        }
    }

    /**
     * Can be called when nothing runs, because every step is null-checked and core failures are
     * only logged. The watcher is flagged before the core is stopped, so the stop is not seen as a
     * crash. ctl is cleared before VeloCore.stop, so running reads false from that point.
     */
    private fun stopLocked() {
        stopFlag?.set(true)
        watcher?.interrupt()    // 释放 watcher 的 sleep，避免 onUnexpectedExit 在关闭后又触发
        watcher = null
        networkCallback?.let { (cm, cb) ->
            try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {}
        }
        networkCallback = null
        ctl?.close()
        ctl = null
        now = null
        total = null
        runCatching { VeloCore.tunDetach(); VeloCore.stop() }.onFailure {
            Log.w(TAG, "Velo stop failed", it)
        }   // 顺序：先解绑 TUN 再停内核
    }

    /**
     * Returns null when not running or on any exception, and logs the failure under the given
     * label.
     */
    private inline fun <T> ctlCall(what: String, block: (VeloCtlClient) -> T?): T? {
        val c = ctl ?: return null
        return try {
            block(c)
        } catch (e: Exception) {
            Log.e(TAG, "Velo $what failed: $e")
            null
        }
    }

    override fun reload(conf: String) {
        // If ctl is null, ctlCall returns before the block runs, so the file on disk is left
        // unchanged.
        val c = confFile ?: return
        ctlCall("reload") {
            c.writeText(conf)
            // Rewrites the same file, then asks the core to load it from that path, allowing 15 s.
            it.call("config.reload", JSONObject().put("path", c.absolutePath), 15_000L)
        }
    }

    override fun setMode(mode: RouteMode) {
        ctlCall("setMode") { it.call("mode.set", JSONObject().put("mode", mode.wire)) }
    }

    override val mode: RouteMode?
        get() = ctlCall("getMode") {
            // Each read makes a status round trip. The result is null when not running or when the
            // call fails.
            RouteMode.fromWire(it.call("status").optString("mode"))
        }

    /**
     * Reshapes proxies.list into one object keyed by name. Groups are written after proxies, so a
     * group that shares a proxy's name replaces it.
     */
    override fun proxiesJson(): String? = ctlCall("proxiesJson") { c ->
        val r = c.call("proxies.list")
        JSONObject().put("proxies", JSONObject().apply {
            (r.optJSONArray("proxies") ?: JSONArray()).let { arr ->
                for (i in 0 until arr.length()) arr.getJSONObject(i).let {
                    // A missing name makes getString throw, and ctlCall then returns null for the
                    // whole list.
                    put(it.getString("name"), JSONObject()
                        .put("type", it.optString("type")).withDelay(it))
                }
            }
            (r.optJSONArray("groups") ?: JSONArray()).let { arr ->
                for (i in 0 until arr.length()) arr.getJSONObject(i).let { g ->
                    put(g.getString("name"), JSONObject().put("type", g.optString("type"))
                        .put("now", g.optString("now"))
                        .put("all", g.optJSONArray("members") ?: JSONArray()).withDelay(g))
                }
            }
        }).toString()
    }

    // delayMs → history（最近测速）。负值视为失败/未测，不写入。
    @Throws(JSONException::class)
    private fun JSONObject.withDelay(src: JSONObject) = apply {
        // For example, delayMs 85 gives history [{"delay":85}]. A missing field falls back to -1,
        // and no history is added.
        val ms = src.optInt("delayMs", -1)
        if (ms >= 0) put("history", JSONArray().put(JSONObject().put("delay", ms)))
    }

    override fun selectProxy(group: String, proxy: String) {
        ctlCall("selectProxy") { it.call("proxies.select",
            JSONObject().put("group", group).put("member", proxy)) }
    }

    private companion object {
        private const val TAG = "VeloKernel"
        // 组测速：整组总超时与单节点超时。
        private const val GROUP_TEST_TIMEOUT_MS = 120_000L
        private const val GROUP_TEST_NODE_TIMEOUT_MS = 5_000
    }
}
