/*
 * After a 1.5-second pause, restarts the tunnel if it is wanted, not user-stopped and allowed by
 * shouldRun(); otherwise it restarts only the core.
 */
package com.network.naiyou.bg

import kotlinx.coroutines.delay

private suspend fun crashLoopHandle(wantTunnel: Boolean) {
    delay(1500)
    if (wantTunnel && !ProxyServiceManager.userStopped && ProxyServiceManager.shouldRun()) ProxyServiceManager.startTunnelInternal() else ProxyServiceManager.startCore()
}
