package com.network.naiyou.bg

import android.app.Service
import com.network.naiyou.bg.kernel.VpnHost
import io.nekohasekai.libbox.PlatformInterface

/**
 * What a running proxy service offers the service managers ([V2RayServiceManager],
 * [ProxyServiceManager]), which hold it through a SoftReference.
 */
interface ServiceControl {
    val service: Service
    /** The platform the sing-box core calls back into. */
    val platformInterface: PlatformInterface
    fun startService()
    fun stopService()
    fun vpnProtect(socket: Int): Boolean
    /** The TUN host, or null when the service runs the core only. */
    fun vpnHost(): VpnHost?
    /** Binds (true) or unbinds (false) the account polling service. */
    fun monitorAccount(enable: Boolean)
}
