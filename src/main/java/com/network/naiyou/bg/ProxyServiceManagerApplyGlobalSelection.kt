/*
 * Re-selects a member of the GLOBAL group while holding the reload lock, then closes existing
 * connections and pushes the refreshed proxies JSON to the UI, so the UI matches the new choice.
 */
package com.network.naiyou.bg

import android.content.Context
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import kotlinx.coroutines.sync.withLock

// Selects the saved global proxy if it is still a GLOBAL member, otherwise the given fallback.
internal suspend fun applyGlobalSelectionJob(
    wanted: String?,
    ctx: Context,
) {
    ProxyServiceManager.reloadLock.withLock {
        // Returns without selecting anything unless the core is running and global mode is on.
        if (!ProxyServiceManager.coreRunning || !MmkvManager.globalMode()) return
        val savedGuid = MmkvManager.globalGuid()
        // A GUID with no entry in guidToName is compared as-is against the member names.
        val resolvedName = savedGuid?.let { ProxyServiceManager.guidToName[it] ?: it }
        var chosen: String? = null
        if (resolvedName != null && ProxyServiceManager.globalMembers.contains(resolvedName)) chosen = resolvedName
        if (chosen == null && wanted != null && ProxyServiceManager.globalMembers.contains(wanted)) chosen = wanted
        // If neither candidate is a GLOBAL member, nothing is selected and nothing is sent.
        chosen ?: return
        ProxyServiceManager.selectWithFront(KernelConfigRenderer.GLOBAL, chosen)
        ProxyServiceManager.closeConnectionsAfterSwitch()
        MessageUtil.sendMsg2UI(
            ctx,
            131,
            ProxyServiceManager.kernel.proxiesJson() ?: "",
        )
    }
}
