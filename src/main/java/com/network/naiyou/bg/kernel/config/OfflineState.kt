/*
 * Turns a rendered config into a name-keyed state map with no delays, shaped like a live snapshot:
 * plain proxies go in first, then groups, then the global group in global mode, and a later entry
 * replaces an earlier one of the same name.
 */
package com.network.naiyou.bg.kernel.config

import com.network.naiyou.app.util.GroupSelectionStore

/** Builds an offline view from a rendered config. */
fun offlineState(render: KernelConfigRenderer.Result?): Map<String, ProxyStateInfo> {
    if (render == null) return emptyMap()
    val resolved = GroupSelectionStore.resolved(render)
    val out = LinkedHashMap<String, ProxyStateInfo>()
    for (n in render.proxies) {
        out[n.name] = ProxyStateInfo(
            name = n.name,
            type = n.type,
            now = null,
            all = emptyList(),
            delayMs = null,
            udp = n.udp ?: true,
        )
    }
    for (g in render.groups) {
        // A stored pick counts only while it is still a member; otherwise the first member is
        // used, or null if the group is empty. For example, a stored "B" with members [A, C] gives
        // "A".
        val current = resolved[g.name]?.takeIf { it in g.proxies } ?: g.proxies.firstOrNull()
        out[g.name] = ProxyStateInfo(
            name = g.name,
            type = g.type,
            now = current,
            all = g.proxies,
            delayMs = null,
            udp = true,
        )
    }
    if (render.globalMode) {
        val g = render.globalGroup
        out[g.name] = ProxyStateInfo(
            name = g.name,
            type = g.type,
            now = render.globalMember,
            all = g.proxies,
            delayMs = null,
            udp = true,
        )
    }
    return out
}
