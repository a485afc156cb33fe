package com.network.naiyou.bg

import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.MmkvManager
import kotlinx.coroutines.sync.withLock

/** Select a node: push the group chain into the running kernel unless in global mode. */
internal suspend fun ProxyServiceManager.selectNodeJob(guid: String, chain: List<Pair<String, String>>) {
    reloadLock.withLock {
        if (!coreRunning) return
        // Only the currently selected node outside global mode is pushed to the kernel.
        if (!MmkvManager.globalMode() && MmkvManager.selectedGuid() == guid) {
            for ((group, name) in chain) selectWithFront(group, name)
            closeConnectionsAfterSwitch()
            // If the service is gone, only the UI update is skipped.
            val service = serviceControl?.get()?.service ?: return
            MessageUtil.sendMsg2UI(service, 131, kernel.proxiesJson().orEmpty())
        }
    }
}
