package com.network.naiyou.bg.kernel.config

import java.util.ArrayDeque
import java.util.LinkedHashMap

/**
 * Finds the chain of select groups that leads from [root] to [node].
 *
 * Breadth-first search from [root] through the select groups' members. The
 * select group named [manual] is preferred when it contains [node]; otherwise
 * the first select group found holding [node] is used. The result is a list of
 * `(selectGroup, member)` pairs, starting with the holding group and [node] and
 * walking up to [root]. Empty when [node] sits in no select group reachable
 * from [root].
 */
internal fun manualOutletRoute(
    groups: List<ProxyGroupDef>,
    root: String,
    manual: String?,
    node: String,
): List<Pair<String, String>> {
    val selectGroups = groups.filter { it.type == "select" }.associateBy { it.name }

    // parent[child] = parent
    val parent = LinkedHashMap<String, String>()
    val queue = ArrayDeque<String>()
    queue.add(root)
    // Root maps to itself, which marks it visited and ends the upward walk.
    parent[root] = root
    var reached: String? = null
    var anyHolder: String? = null
    while (queue.isNotEmpty()) {
        val current = queue.removeFirst()
        val grp = selectGroups[current] ?: continue
        if (node in grp.proxies) {
            if (current == manual) {
                // The manual group wins over any other holder.
                reached = current
                break
            }
            // Breadth-first order makes this the holder nearest root; a later holder wins only if
            // it is manual.
            if (anyHolder == null) anyHolder = current
        }
        for (child in grp.proxies) {
            // Each select group is queued once, so cycles between groups still terminate.
            if (child in selectGroups && child !in parent) {
                parent[child] = current
                queue.add(child)
            }
        }
    }
    // Also empty when root itself is no select group.
    val holder = reached ?: anyHolder ?: return emptyList()

    // (group, member) pairs from the holding group up to root.
    val pairs = ArrayList<Pair<String, String>>()
    var selectName = holder
    pairs.add(selectName to node)
    while (selectName != root) {
        // Every queued group has a parent entry, so this cannot throw.
        val parentName = parent.getValue(selectName)
        pairs.add(parentName to selectName)
        selectName = parentName
    }
    return pairs
}
