/*
 * Runs the native clash-rs core on its own daemon thread and passes control calls (reload, mode,
 * traffic, proxy selection) through to ClashNative. start and stop are serialized by
 * lifecycleLock, and start always stops any existing core first. Each run gets its own
 * AtomicBoolean, which tells a requested stop apart from the core exiting on its own; only the
 * latter fires onUnexpectedExit. Native calls report failure as a non-empty string, which is
 * logged rather than thrown.
 */
package com.network.naiyou.bg.kernel.clashrs

import com.network.naiyou.app.util.Log
import com.network.naiyou.bg.kernel.ProxyKernel
import com.network.naiyou.bg.kernel.RouteMode
import com.network.naiyou.bg.kernel.Traffic
import com.network.naiyou.bg.kernel.VpnHost
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ProxyKernel 的 clash-rs 实现：通过 ClashNative 调用原生核心。
 * nativeStart 是阻塞入口，需要单独在工作线程跑。
 */
class ClashRsKernel : ProxyKernel {

    @Volatile private var coreThread: Thread? = null
    private val lifecycleLock = Any()
    @Volatile private var currentStopFlag: AtomicBoolean? = null

    /**
     * True only while the thread is alive, so it turns false as soon as nativeStart returns, even
     * before stopLocked clears coreThread.
     */
    override val running: Boolean
        get() = coreThread?.isAlive == true

    @Volatile
    override var onUnexpectedExit: (() -> Unit)? = null

    /**
     * Cleared on every start and set from the core thread when nativeStart returns a non-empty
     * error.
     */
    @Volatile
    var lastError: String? = null
        private set

    override fun start(configYaml: String, tunFd: Int, workdir: String, logFile: String, host: VpnHost) {
        synchronized(lifecycleLock) {
            // Keeps at most one core thread per kernel by tearing down the previous run before
            // anything else.
            stopLocked()
            ClashNative.ensureLoaded()
            ClashNative.nativeSetProtect(host.service)
            lastError = null
            logFullConfig(configYaml)
            // 标记"是用户发起的停止"：避免用户主动停时也触发自愈重启
            val stopFlag = AtomicBoolean(false)
            currentStopFlag = stopFlag
            val t = Thread({
                val err = ClashNative.nativeStart(configYaml, logFile, workdir, tunFd)
                if (err.isNotEmpty()) {
                    lastError = err
                    Log.e(TAG, "VeloProxy core exited with error: $err")
                } else {
                    Log.d(TAG, "VeloProxy core stopped")
                }
                // Reads this run's captured flag, not currentStopFlag, so a later start cannot
                // change how this thread's exit is judged.
                if (!stopFlag.get()) {
                    Log.e(TAG, "VeloProxy core exited unexpectedly -> notify for self-heal")
                    onUnexpectedExit?.invoke()
                }
            }, "veloproxy-core")
            t.isDaemon = true
            coreThread = t
            t.start()
        }
    }

    override fun stop() {
        synchronized(lifecycleLock) { stopLocked() }
    }

    /** 必须在 lifecycleLock 内调用 */
    private fun stopLocked() {
        val t = coreThread ?: return
        // 在 nativeStop 之前先标记停止：避免后者终止核心线程时被 unexpected-exit 监听误判
        currentStopFlag?.set(true)
        try { ClashNative.nativeStop() } catch (e: Throwable) { Log.w(TAG, "VeloProxy nativeStop failed", e) }
        // 清掉 protect 回调
        try { ClashNative.nativeClearProtect() } catch (_: Throwable) {}
        // Waits at most 2500 ms for the core thread to finish; coreThread is cleared whether or
        // not the join succeeded.
        try { t.join(2500) } catch (_: InterruptedException) {}
        coreThread = null
    }

    /**
     * Runs outside lifecycleLock and reports failure only through the log.
     */
    override fun reload(configYaml: String) {
        val err = ClashNative.nativeReloadConfigStr(configYaml)
        if (err.isNotEmpty()) Log.e(TAG, "VeloProxy reload failed: $err")
    }

    override fun setMode(mode: RouteMode) {
        val err = ClashNative.nativeSetMode(mode.wire)
        if (err.isNotEmpty()) Log.e(TAG, "VeloProxy setMode failed: $err")
    }

    override fun getMode(): RouteMode = RouteMode.fromWire(ClashNative.nativeGetMode())

    /**
     * A null array, or one with fewer than two entries, gives null; otherwise entries 0 and 1 go
     * to Traffic in that order.
     */
    override fun trafficNow(): Traffic? =
        ClashNative.nativeTrafficNow()?.takeIf { it.size >= 2 }
            ?.let { Traffic(it[0], it[1]) }

    override fun trafficTotal(): Traffic? =
        ClashNative.nativeTrafficTotal()?.takeIf { it.size >= 2 }
            ?.let { Traffic(it[0], it[1]) }

    override fun proxiesJson(): String = ClashNative.nativeGetProxies()

    override fun selectProxy(group: String, proxy: String) {
        val err = ClashNative.nativeSelectProxy(group, proxy)
        if (err.isNotEmpty()) Log.e(TAG, "VeloProxy selectProxy failed: $err")
    }

    private fun logFullConfig(config: String) {}

    companion object {
        private const val TAG = "com.work.naiyou"
        private const val CFG_TAG = "MConfig"
    }
}
