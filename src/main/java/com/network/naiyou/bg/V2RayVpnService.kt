/*
 * Runs the VPN service for the V2RayServiceManager path: the manager drives the core, and this
 * service gives the core a VpnHost through which it builds the TUN, protects sockets and reads
 * system DNS. onCreate puts the service in the manager's static slot and starts a network callback
 * on its own HandlerThread, whose events keep the volatile underlying field current for
 * underlyingNetwork and systemDns. stopVpn stops the core before closing this service's TUN and
 * the platform interface's TUN, then calls stopSelf. onDestroy unregisters the callback and turns
 * off the account monitor.
 */
package com.network.naiyou.bg

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.StrictMode
import com.network.naiyou.app.util.Log
import com.network.naiyou.app.util.MyContextWrapper
import com.network.naiyou.app.util.Utils
import com.network.naiyou.bg.kernel.VpnHost
import com.tencent.mmkv.MMKV
import java.lang.ref.SoftReference

/**
 * 平台相关层: 持有 VpnService 对象, 实现 VpnHost 暴露给内核.
 *  - establishTun: 建 TUN (全局路由, DNS 指向内核; 按应用过滤)
 *  - protect: 委托框架.
 *  - systemDns: 取底层网络的 DNS. onAvailable/onCapabilitiesChanged 维护底层网络, onLost 清.
 *  - underlyingNetwork: 当前底层网络.
 * stop: 停内核, close TUN, stopSelf.
 */
class V2RayVpnService : VpnService(), ServiceControl, VpnHost {

    private val settings: MMKV by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private val connectivity: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    @Volatile private var underlying: Network? = null
    /**
     * The last established TUN descriptor object, replaced by each successful establishTun and
     * cleared by closeTun.
     */
    @Volatile private var tunFd: ParcelFileDescriptor? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var monitorThread: HandlerThread? = null
    private val accountMonitor = AccountMonitor(this)

    /** The sing-box core opens its TUN through this ([PlatformInterfaceImpl.openTun]). */
    override val platformInterface: PlatformInterfaceImpl by lazy { PlatformInterfaceImpl(this, this) }

    override fun onCreate() {
        super.onCreate()
        // 放宽线程策略.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        // Held softly, so the manager's static reference does not by itself keep a stopped service
        // from being collected.
        V2RayServiceManager.serviceControl = SoftReference(this)
        // Tracking starts before onStartCommand starts the core, but callbacks arrive
        // asynchronously, so underlying can still be null at first.
        startNetworkMonitor()
    }

    /**
     * null intent => 进程被杀后系统按 START_STICKY 重启服务.
     * 此时若上次标记仍是运行中(shouldRun), 就用 currentConfig 把内核+TUN 拉回来,
     * 对用户来说就是一次自动重连. 未在运行则不拉起.
     * 崩溃重启次数超限时不再拉起, 发"自动停止"通知并停止.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            val shouldRun = V2RayServiceManager.shouldRun()
            // Short-circuit: recordCrashAndCheckExceeded runs only when shouldRun is true, so a
            // restart with should-run cleared is not counted as a crash.
            if (!shouldRun || V2RayServiceManager.recordCrashAndCheckExceeded()) {
                Log.w("com.work.naiyou", "sticky restart aborted (shouldRun=$shouldRun)")
                if (shouldRun) {
                    V2RayServiceManager.reportAutoStop(this, "内核原生崩溃,重启次数过多已停止")
                }
                // stopVpn calls stopSelf, and START_NOT_STICKY keeps the system from scheduling
                // yet another restart.
                stopVpn()
                return START_NOT_STICKY
            }
            Log.w("com.work.naiyou", "service restarted after process kill -> auto-reconnect")
        }
        // Reached both by explicit starts and by sticky restarts that passed the checks above.
        V2RayServiceManager.startV2rayPoint()
        return START_STICKY
    }

    override fun onRevoke() {
        Log.w("com.work.naiyou", "HMConnect: onRevoke -> VPN 被系统撤销, 停止")
        stopVpn()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopNetworkMonitor()
        accountMonitor.enable(false)
        V2RayServiceManager.cancelNotification()
    }

    private fun stopVpn() {
        V2RayServiceManager.stopV2rayPoint()
        // Two descriptors can exist, the one from establishTun and the one PlatformInterfaceImpl
        // opens for the sing-box core; both are closed, and reading platformInterface here creates
        // it if it was never used.
        closeTun()
        platformInterface.closeTun()
        stopSelf()
    }

    // ---- VpnHost ----
    override val service: VpnService get() = this

    override fun underlyingNetwork(): Network? = underlying

    override fun establishTun(): Int {
        val preferIpv6 = settings.decodeBool("pref_prefer_ipv6", false)
        val builder = Builder()
            .setSession(V2RayServiceManager.currentConfig?.remarks ?: "")
            .setMtu(9000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        builder.addAddress("172.19.0.1", 30)
        builder.addRoute("0.0.0.0", 0)
        builder.addDnsServer("172.19.0.2")   // 虚 DNS, 经 TUN 交给内核
        if (preferIpv6) {
            // The /126 gives a four-address IPv6 range matching the IPv4 /30; only an address and
            // default route are added, no IPv6 DNS server.
            builder.addAddress("fdfe:dcba:9876::1", 126)
            builder.addRoute("::", 0)
        }
        applyPerApp(builder)
        // 非阻塞 TUN fd.
        builder.setBlocking(false)
        return try {
            // establish returns null when the app is not prepared for VPN use, which is reported
            // as -1 like an exception.
            val fd = builder.establish()
            if (fd == null) {
                -1
            } else {
                // The previous descriptor is closed only after a new one exists, so a failed
                // rebuild leaves the old TUN open.
                try { tunFd?.close() } catch (_: Exception) {}
                tunFd = fd
                // detachFd gives the raw int to the caller, which then owns closing it.
                fd.detachFd()
            }
        } catch (e: Exception) {
            Log.e("com.work.naiyou", "establishTun failed", e)
            -1
        }
    }

    /**
     * 按应用过滤: allow(仅所选 app 走 VPN) / block(跳过所选 app).
     * block 模式、未启用或列表为空时排除自身, 消流量环. 无效 pkg 记日志后跳过.
     */
    private fun applyPerApp(builder: Builder) {
        if (settings.decodeBool("pref_per_app_proxy", false)) {
            val apps = settings.decodeStringSet("pref_per_app_proxy_set")?.toList()
            val block = settings.decodeBool("pref_bypass_apps", false)
            if (!apps.isNullOrEmpty()) {
                for (pkg in apps) {
                    try {
                        if (block) builder.addDisallowedApplication(pkg) else builder.addAllowedApplication(pkg)
                    } catch (e: Exception) {
                        Log.d("com.work.naiyou", "per-app $pkg: $e")
                    }
                }
                // Returning here also matters because a VpnService.Builder rejects mixing allowed
                // and disallowed applications, so self cannot be disallowed in allow mode.
                if (!block) return        // allow only: 隧道仅这些 app, 自身不在其中
            }
        }
        try {
            builder.addDisallowedApplication(packageName)  // exclude self, 消流量环
        } catch (e: Exception) {
            Log.d("com.work.naiyou", "exclude self: $e")
        }
    }

    override fun protect(socket: Int): Boolean = super.protect(socket)

    override fun systemDns(): List<String> {
        val net = underlying ?: return emptyList()
        // Yields an empty list when no network is tracked, when link properties are unavailable,
        // or when the lookup throws.
        return try {
            connectivity.getLinkProperties(net)?.dnsServers
                ?.mapNotNull { it.hostAddress }
                ?.filterNot { it.contains('%') } ?: emptyList()   // 去掉带 zone-id 的 IPv6 地址
        } catch (e: Exception) { emptyList() }
    }

    /** VpnService.Builder is an inner class, so PlatformInterfaceImpl gets its builder here. */
    fun newVpnBuilder(): Builder = Builder().setSession(V2RayServiceManager.currentConfig?.remarks ?: "")

    fun closeTun() {
        try { tunFd?.close() } catch (_: Exception) {}
        tunFd = null
    }

    override fun vpnProtect(socket: Int): Boolean = protect(socket)
    override fun vpnHost(): VpnHost = this
    override fun startService() {}
    override fun stopService() = stopVpn()
    override fun monitorAccount(enable: Boolean) = accountMonitor.enable(enable)

    // ---- 底层网络监听 ----
    private fun startNetworkMonitor() {
        // A dedicated looper keeps network callbacks off the main thread; it is quit in
        // stopNetworkMonitor.
        val th = HandlerThread("clash-net-monitor").also { it.start() }
        monitorThread = th
        val handler = Handler(th.looper)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { underlying = network }
            // A capabilities change also makes that network current, even without a fresh
            // onAvailable.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { underlying = network }
            // Only the tracked network's loss clears the field, so losing some other network does
            // not wipe the current one.
            override fun onLost(network: Network) { if (underlying == network) underlying = null }
        }
        netCallback = cb
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        try {
            when {
                // From S the callback follows the single best matching network; below O the
                // handler overload does not exist, so the monitor thread goes unused there.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    connectivity.registerBestMatchingNetworkCallback(req, cb, handler)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                    connectivity.requestNetwork(req, cb, handler)
                else -> connectivity.requestNetwork(req, cb)
            }
        } catch (e: Exception) {
            // If registration fails, underlying stays null: underlyingNetwork returns null and
            // systemDns an empty list.
            Log.e("com.work.naiyou", "register network callback failed", e)
        }
    }

    /** attachBaseContext: 按用户设置的语言包装 Context. */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { MyContextWrapper.wrap(it, Utils.getLocale(it)) })
    }

    private fun stopNetworkMonitor() {
        netCallback?.let {
            try { connectivity.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        netCallback = null
        underlying = null
        // The callback is unregistered first so no new events arrive; quitSafely still runs
        // messages already due.
        monitorThread?.quitSafely()
        monitorThread = null
    }
}
