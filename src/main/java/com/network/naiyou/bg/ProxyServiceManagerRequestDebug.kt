package com.network.naiyou.bg

internal suspend fun onRequestDebug(ctx: android.app.Service) {
    // Sends an empty string when the core is down or has no debug data.
    com.network.naiyou.app.util.MessageUtil.sendMsg2UI(
        ctx,
        1007,
        if (ProxyServiceManager.coreRunning) ProxyServiceManager.kernel.debugJson() ?: "" else "",
    )
}
