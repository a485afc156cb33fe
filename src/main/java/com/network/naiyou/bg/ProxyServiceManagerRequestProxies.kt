package com.network.naiyou.bg

internal suspend fun onRequestProxies(ctx: android.app.Service) {
    // Sends an empty string when the core is down or has no proxies.
    com.network.naiyou.app.util.MessageUtil.sendMsg2UI(
        ctx,
        131,
        if (ProxyServiceManager.coreRunning) ProxyServiceManager.kernel.proxiesJson() ?: "" else "",
    )
}
