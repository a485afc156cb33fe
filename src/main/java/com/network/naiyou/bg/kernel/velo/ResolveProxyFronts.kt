/*
 * Reroutes nodes whose underlying-proxy chain ends at a group so that the chain cannot loop back
 * through that group. It first finds the group at the end of each node's chain. It then collects
 * the groups reachable from every referenced group and rebuilds each one recursively, leaving out
 * members that would loop.
 */
package com.network.naiyou.bg.kernel.velo

import com.network.naiyou.bg.kernel.config.ProxyGroupDef
import com.network.naiyou.bg.kernel.config.ProxyNode

fun resolveProxyFronts(
  nodes: List<ProxyNode>,
  groups: List<ProxyGroupDef>,
  unique: (String) -> String,
): ProxyFrontRoutes {
  val nodeMap = nodes.associateBy(ProxyNode::name)
  val groupMap = groups.associateBy(ProxyGroupDef::name)
  val referencedGroups = nodes.mapNotNull(ProxyNode::underlyingProxy).filter(groupMap::containsKey).toSet()
  val groupCopies = mutableMapOf<String, String>()
  val privateGroups = mutableListOf<ProxyGroupDef>()
  // Returns null for a missing or unavailable node, a dangling link or a cycle, and the empty
  // string when the chain ends with no front. Otherwise it returns the first group name met.
  fun terminal(name: String): String? {
    val visited = mutableSetOf<String>()
    var current = nodeMap[name] ?: return null
    while (visited.add(current.name)) {
      if (current.type == "unavailable") return null
      val ancestor = current.underlyingProxy ?: return ""
      if (ancestor in groupMap) return ancestor
      current = nodeMap[ancestor] ?: return null
    }
    return null
  }
  val terminals = nodes.associate { it.name to terminal(it.name) }
  // Groups reachable from each referenced group, through member groups and the groups ending node chains.
  val effects = referencedGroups.associateWith { original ->
    val seen = mutableSetOf<String>()
    val queue = ArrayDeque<String>()
    queue += original
    while (queue.isNotEmpty()) {
      val current = queue.removeFirst()
      if (seen.add(current)) groupMap.getValue(current).proxies.forEach { member ->
        (if (member in groupMap) member else terminals[member])
          ?.takeIf(groupMap::containsKey)
          ?.let(queue::add)
      }
    }
    seen
  }
  // Projected name for every group visited, including those that stay unchanged.
  val projected = mutableMapOf<String, String>()
  fun project(name: String): String {
    projected[name]?.let { return it }
    val group = groupMap.getValue(name)
    val members = group.proxies.mapNotNull { member ->
      when {
        member in groupMap -> project(member)
        // A node member stays only if its chain is intact and its ending group cannot reach this
        // group. For example, node B fronted by G inside G puts G in effects[G], so B is dropped.
        member in nodeMap -> terminals[member]?.let { terminal ->
          member.takeUnless { effects[terminal]?.contains(name) == true }
        }
        else -> member
      }
    }
    // Unchanged groups keep their name; changed ones get a unique copy, which holds REJECT when
    // emptied.
    if (members == group.proxies) return name.also { projected[name] = it }
    val copy = unique("$name · 前置").also { groupCopies[name] = it }
    privateGroups += group.copy(name = copy, proxies = members.ifEmpty { listOf("REJECT") })
    return copy.also { projected[name] = it }
  }
  referencedGroups.forEach(::project)
  return ProxyFrontRoutes(nodes.map { node ->
    when {
      // A node with a broken or cyclic chain is replaced by one built only from its name and
      // "unavailable".
      terminals[node.name] == null -> ProxyNode(node.name, "unavailable")
      node.underlyingProxy in groupMap -> node.copy(underlyingProxy = projected.getValue(node.underlyingProxy!!))
      else -> node
    }
  }, privateGroups, groupCopies)
}
