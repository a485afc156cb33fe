package com.network.naiyou.bg

internal suspend fun onSwitchProxy(
    group: String,
    name: String,
    ctx: android.app.Service,
) {
    ProxyServiceManager.selectWithFront(group, name)
    // Connections close only after the new selection is in place.
    ProxyServiceManager.closeConnectionsAfterSwitch()
    com.network.naiyou.app.util.MessageUtil.sendMsg2UI(ctx, 131, ProxyServiceManager.kernel.proxiesJson() ?: "")
}
