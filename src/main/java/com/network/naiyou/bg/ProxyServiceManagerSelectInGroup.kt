package com.network.naiyou.bg

/** Node select inside a group, then closes connections after the switch. */
internal suspend fun ProxyServiceManager.selectInGroupJob(group: String, name: String) {
    selectWithFront(group, name)
    // Unlike selectAutoGroup, the selection is not stored.
    closeConnectionsAfterSwitch()
}
