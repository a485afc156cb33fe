/*
 * Runs one tunnel start attempt tagged with a generation number: it prepares or reuses the core,
 * attaches a TUN descriptor when VPN mode is on, then marks the manager running and unpauses the
 * kernel. Each stage rechecks ProxyServiceManager.generation so that a newer start or stop request
 * supersedes this attempt, and failures go through failStart.
 */
package com.network.naiyou.bg

import android.app.Service

import com.network.naiyou.app.util.Log
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.bg.kernel.VpnHost
import com.network.naiyou.bg.kernel.velo.VeloSettings

internal fun runTunnelStartup(serviceCtl: ServiceControl, service: Service, gen: Int, host: VpnHost?) {
    try {
        val existed = ProxyServiceManager.coreRunning
        val prepared = ProxyServiceManager.ensureCore(serviceCtl)
        if (prepared == null) {
            ProxyServiceManager.failStart(service, "render config failed (no nodes?)")
            return
        }
        // A core that was already running before ensureCore gets the new config through reload and
        // has its selections restored, while a fresh core needs neither.
        if (existed) {
            ProxyServiceManager.kernel.reload(prepared.conf)
            ProxyServiceManager.restoreSelections(prepared)
        }

        // 期间已有新的启动/停止请求，放弃本次启动
        if (gen != ProxyServiceManager.generation) return

        if (VeloSettings.load().vpn) {
            // A null host and a negative descriptor both end up below zero and abort the start.
            val tunFd = host?.establishTun() ?: -1
            if (tunFd < 0) {
                ProxyServiceManager.failStart(service, "establish tun failed")
                return
            }
            ProxyServiceManager.kernel.attachTun(tunFd)
        }

        // If a newer request arrived during the attach, the TUN is detached so the superseded
        // attempt leaves no descriptor behind.
        if (gen != ProxyServiceManager.generation) {
            ProxyServiceManager.kernel.detachTun()
            return
        }

        ProxyServiceManager.isRunning = true
        ProxyServiceManager.kernel.setPaused(false)
        MessageUtil.sendMsg2UI(service, 31, "")
        ProxyServiceManager.mainHandler.post { ProxyServiceManager.startTrafficPoller() }
    } catch (e: Exception) {
        Log.e("com.work.naiyou", "start tunnel failed", e)
        ProxyServiceManager.failStart(service, "start tunnel exception: $e")
    } finally {
        // Only the current generation clears starting, so a stale attempt cannot reset a newer
        // start's flag.
        if (gen == ProxyServiceManager.generation) ProxyServiceManager.starting = false
    }
}
