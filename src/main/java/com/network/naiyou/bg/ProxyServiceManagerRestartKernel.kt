package com.network.naiyou.bg

import com.network.naiyou.app.util.Log

/**
 * Stops the kernel and starts it again, in tunnel mode or as plain core.
 */
internal suspend fun ProxyServiceManager.restartKernel(tunnel: Boolean) {
    // A failed stop is only logged, so the start still runs.
    try { kernel.stop() } catch (e: Exception) { Log.d("com.work.naiyou", "kernel stop: $e") }
    if (tunnel) startTunnelInternal() else startCore()
}
