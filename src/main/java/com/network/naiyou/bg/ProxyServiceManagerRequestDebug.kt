/*
 * Sends the kernel's debug JSON to the UI, or an empty string when the core is stopped or returns
 * null.
 */
package com.network.naiyou.bg

import android.app.Service
import com.network.naiyou.app.util.MessageUtil

internal suspend fun onRequestDebug(ctx: Service) {
    MessageUtil.sendMsg2UI(
        ctx,
        1007,
        if (ProxyServiceManager.coreRunning) ProxyServiceManager.kernel.debugJson() ?: "" else "",
    )
}
