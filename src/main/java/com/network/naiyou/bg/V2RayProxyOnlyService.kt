package com.network.naiyou.bg

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.network.naiyou.bg.kernel.VpnHost
import java.lang.ref.SoftReference

/**
 * 仅代理模式 (pref_mode 不是 "VPN"): 内核只开本地 mixed 入站, 不建 TUN.
 * 启停与 V2RayVpnService 相同, 都交给 V2RayServiceManager.
 */
class V2RayProxyOnlyService : Service(), ServiceControl {

    private val accountMonitor = AccountMonitor(this)

    /** Built without a VpnService: the config has no tun inbound, so openTun is never asked for. */
    override val platformInterface: PlatformInterfaceImpl by lazy { PlatformInterfaceImpl(this, null) }

    override val service: Service get() = this

    override fun onCreate() {
        super.onCreate()
        V2RayServiceManager.serviceControl = SoftReference(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        V2RayServiceManager.startV2rayPoint()
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        accountMonitor.enable(false)
        V2RayServiceManager.cancelNotification()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun startService() {}

    override fun stopService() {
        V2RayServiceManager.stopV2rayPoint()
        stopSelf()
    }

    /** Without a tunnel there is nothing to keep a socket out of. */
    override fun vpnProtect(socket: Int): Boolean = true

    override fun vpnHost(): VpnHost? = null

    override fun monitorAccount(enable: Boolean) = accountMonitor.enable(enable)
}
