/*
 * Selects a member in the given group, closes existing connections and then pushes the updated
 * proxies JSON to the UI.
 */
package com.network.naiyou.bg

import android.app.Service
import com.network.naiyou.app.util.MessageUtil

internal suspend fun onSwitchProxy(
    group: String,
    name: String,
    ctx: Service,
) {
    ProxyServiceManager.selectWithFront(group, name)
    ProxyServiceManager.closeConnectionsAfterSwitch()
    MessageUtil.sendMsg2UI(ctx, 131, ProxyServiceManager.kernel.proxiesJson() ?: "")
}
