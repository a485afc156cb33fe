/*
 * Detaches the TUN and pauses the kernel only if the generation is unchanged since the stop, and
 * logs any error.
 */
package com.network.naiyou.bg

import com.network.naiyou.app.util.Log

internal fun stopTunnelCleanup(genAtStop: Int) {
    if (ProxyServiceManager.generation != genAtStop) return
    try {
        ProxyServiceManager.kernel.detachTun()
        ProxyServiceManager.kernel.setPaused(true)
    } catch (e: Exception) {
        Log.d("com.work.naiyou", "detach tun: $e")
    }
}
