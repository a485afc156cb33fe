/*
 * Sends the current proxies JSON to the UI; an empty string means the core is stopped or returned
 * null.
 */
package com.network.naiyou.bg

import android.app.Service
import com.network.naiyou.app.util.MessageUtil

internal suspend fun onRequestProxies(ctx: Service) {
    MessageUtil.sendMsg2UI(
        ctx,
        131,
        if (ProxyServiceManager.coreRunning) ProxyServiceManager.kernel.proxiesJson() ?: "" else "",
    )
}
