package com.network.naiyou.bg

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.network.naiyou.app.util.Log
import com.network.naiyou.bg.kernel.VpnHost
import com.network.naiyou.bg.kernel.velo.VeloSettings
import com.tencent.mmkv.MMKV
import io.nekohasekai.libbox.PlatformInterface
import java.lang.ref.SoftReference
import java.net.InetAddress

/**
 * Velo 路径的 VpnService: 由 [ProxyServiceManager] 驱动, 实现 VpnHost 暴露给内核.
 *  - 默认启动 = 内核 + 隧道; [ProxyServiceManager.ACTION_CORE] 只起内核.
 *  - establishTun: 按 VeloSettings 的 mtu/网卡地址建 TUN, DNS 指向内核; 按应用过滤.
 *  - stop: 停隧道与内核, close TUN, stopSelf.
 */
class ProxyVpnService : VpnService(), ServiceControl, VpnHost {

    private val settings: MMKV by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private val connectivity: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    private val accountMonitor = AccountMonitor(this)

    @Volatile private var tunFd: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        // A SoftReference, so this static slot does not keep a stopped service alive.
        ProxyServiceManager.serviceControl = SoftReference(this)
    }

    /**
     * A null intent is a START_STICKY restart after the process was killed: the tunnel comes back
     * only while should-run is set and the crash window allows it; otherwise the service stops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            val shouldRun = ProxyServiceManager.shouldRun()
            if (!shouldRun || ProxyServiceManager.recordCrashAndCheckExceeded()) {
                Log.w("com.work.naiyou", "sticky restart aborted (shouldRun=$shouldRun)")
                if (shouldRun) ProxyServiceManager.reportAutoStop(this, "内核原生崩溃,重启次数过多已停止")
                stopVpn()
                return START_NOT_STICKY
            }
        }
        if (intent?.action == ProxyServiceManager.ACTION_CORE) ProxyServiceManager.startCore()
        else ProxyServiceManager.startTunnelInternal()
        return START_STICKY
    }

    override fun onRevoke() {
        Log.w("com.work.naiyou", "HMConnect: onRevoke -> VPN 被系统撤销, 停止")
        stopVpn()
    }

    override fun onDestroy() {
        super.onDestroy()
        accountMonitor.enable(false)
        ProxyServiceManager.cancelNotification()
    }

    private fun stopVpn() {
        ProxyServiceManager.stopTunnelInternal()
        ProxyServiceManager.stopCore()
        closeTun()
        stopSelf()
    }

    // ---- VpnHost ----
    override val service: VpnService get() = this

    /** The first network with internet access that is not a VPN. */
    override fun underlyingNetwork(): Network? = connectivity.allNetworks.firstOrNull { n ->
        connectivity.getNetworkCapabilities(n)?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        } == true
    }

    override fun systemDns(): List<String> {
        val net = underlyingNetwork() ?: return emptyList()
        return connectivity.getLinkProperties(net)?.dnsServers
            ?.mapNotNull { it.hostAddress }?.filterNot { it.contains('%') } ?: emptyList()
    }

    override fun establishTun(): Int {
        val velo = VeloSettings.load()
        val builder = Builder()
            .setSession(ProxyServiceManager.currentNodeName ?: "")
            .setMtu(velo.mtu)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        return try {
            // The settings hold IP literals (checked on input), so getByName does no lookup.
            builder.addAddress(ip(velo.tunAddress), velo.tunAddress.substringAfter('/').toInt())
            builder.addRoute(ip("0.0.0.0"), 0)
            builder.addDnsServer(ip(velo.tunDns))   // 虚 DNS, 经 TUN 交给内核
            if (velo.carriesIpv6) {
                builder.addAddress(ip(velo.tunAddress6), velo.tunAddress6.substringAfter('/').toInt())
                builder.addRoute(ip("::"), 0)
                builder.addDnsServer(ip(velo.tunDns6))
            }
            if (velo.allowBypass) builder.allowBypass()
            applyPerApp(builder)
            builder.setBlocking(false)
            val fd = builder.establish() ?: return -1
            // The old fd is closed only once a new one exists; the caller owns the detached int.
            try { tunFd?.close() } catch (_: Exception) {}
            tunFd = fd
            fd.detachFd()
        } catch (e: Exception) {
            Log.e("com.work.naiyou", "establishTun failed", e)
            -1
        }
    }

    private fun ip(cidr: String): InetAddress = InetAddress.getByName(cidr.substringBefore('/'))

    /**
     * 按应用过滤 (pref_per_app_proxy*): allow 只让所选 app 走隧道, block 跳过所选 app;
     * 其余情况排除自身, 免得流量绕回.
     */
    private fun applyPerApp(builder: Builder) {
        val apps = settings.decodeStringSet("pref_per_app_proxy_set")?.toList().orEmpty()
        val block = settings.decodeBool("pref_bypass_apps", false)
        if (settings.decodeBool("pref_per_app_proxy", false) && apps.isNotEmpty()) {
            for (pkg in apps) {
                try {
                    if (block) builder.addDisallowedApplication(pkg) else builder.addAllowedApplication(pkg)
                } catch (e: Exception) {
                    Log.d("com.work.naiyou", "per-app $pkg: $e")
                }
            }
            if (!block) return
        }
        try { builder.addDisallowedApplication(packageName) } catch (e: Exception) {
            Log.d("com.work.naiyou", "exclude self: $e")
        }
    }

    override fun protect(socket: Int): Boolean = super.protect(socket)

    private fun closeTun() {
        try { tunFd?.close() } catch (_: Exception) {}
        tunFd = null
    }

    // ---- ServiceControl ----
    /** The Velo service drives no sing-box core. */
    override val platformInterface: PlatformInterface
        get() = throw UnsupportedOperationException("no sing-box platform in the Velo service")

    override fun vpnProtect(socket: Int): Boolean = protect(socket)
    override fun vpnHost(): VpnHost = this
    override fun startService() {}
    override fun stopService() = stopVpn()
    override fun monitorAccount(enable: Boolean) = accountMonitor.enable(enable)
}
