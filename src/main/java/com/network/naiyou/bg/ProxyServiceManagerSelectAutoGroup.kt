package com.network.naiyou.bg

import com.network.naiyou.app.util.GroupSelectionStore

/**
 * Selects the target in the group, stores the selection and closes
 * connections after the switch.
 */
internal suspend fun ProxyServiceManager.selectAutoGroupJob(group: String, name: String) {
    selectWithFront(group, name)
    // If the select throws, the selection is not stored.
    GroupSelectionStore.put(group, name)
    closeConnectionsAfterSwitch()
}
