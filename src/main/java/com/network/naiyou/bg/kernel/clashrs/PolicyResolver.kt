/*
 * Turns a policy configuration and a list of resolved nodes into proxy groups whose members are
 * node names, other group names or the built-in outbounds. resolve drives the pipeline: it
 * collects valid group definitions, expands each group's members with expand, removes cyclic group
 * references with breakCycles, and repeatedly prunes empty groups and dangling references. It then
 * picks a default group and a manual group, fills test settings for automatic group types, and
 * records which groups to display or collapse. All state is local to each call.
 */
package com.network.naiyou.bg.kernel.clashrs

import com.network.naiyou.app.util.NodeMetaStore
import com.network.naiyou.data.model.bean.PolicyConfig
import com.network.naiyou.data.model.bean.PolicyGroup

/**
 * 按“策略”体系 ([PolicyConfig]) 解析并展平为代理组列表。
 *
 * 策略组成员依成员类型解析为真实节点名、其它策略组名或内建出站。
 *
 * 纯函数、无 Android 依赖。
 */
object PolicyResolver {

    /** 内建出站，可直接作为策略组成员。 */
    private val BUILTIN = setOf("DIRECT", "REJECT", "PASS")

    /** 支持的策略组类型（未知类型降级为 select）。 */
    private val SUPPORTED_TYPES = setOf("select", "url-test", "fallback", "load-balance")

    /** 健康检查默认测试 URL。 */
    const val DEFAULT_TEST_URL = "http://www.gstatic.com/generate_204"

    /** 一个已解析的节点（节点名 + 其后端元数据）。 */
    data class NodeEntry(val clashName: String, val meta: NodeMetaStore.NodeMeta?)

    /**
     * 解析结果。
     * @param groups        策略组列表（成员为真实节点名/组名，已处理环路与空组）
     * @param defaultGroup  主/选择组名（配置指定的存活组 / 首个 select 组 / 首个组）
     * @param manualGroup   首个含真实节点的 select 组名（无则 null）
     * @param displayGroups 给前端展示的组名（不含 hidden 组，按原声明序）
     * @param initiallyCollapsed 声明 collapsed 或 collapsible 的组，初始折叠显示
     */
    data class Result(
        val groups: List<ClashProxyGroup>,
        val defaultGroup: String,
        val manualGroup: String?,
        val displayGroups: List<String>,
        val initiallyCollapsed: Set<String> = emptySet(),
    )

    /**
     * 把 [config] 按 [nodes] 展平为代理组。节点名来自 [nodes]。
     * @return 解析出组则返回 [Result]；配置无组 / 无有效组 / 全部组为空 时返回 null。
     */
    fun resolve(config: PolicyConfig, nodes: List<NodeEntry>): Result? {
        /**
         * A null group list or a list whose names are all blank yields null.
         */
        val rawGroups = config.groups?.filter { it.name.isNotBlank() } ?: return null
        if (rawGroups.isEmpty()) return null

        val nodeNames = nodes.map { it.clashName }
        val nodeSet = nodeNames.toHashSet()

        val groupDefs = LinkedHashMap<String, PolicyGroup>()         // 仅真实策略组，去重保序
        for (g in rawGroups) {
            when {
                // Groups named like a node or a built-in outbound are dropped, and for duplicate
                // names only the first declaration is kept, so group names never clash with other
                // member names.
                nodeSet.contains(g.name) -> { /* 与节点同名，跳过 */ }
                g.name in BUILTIN -> { /* 顶层不可定义内建组，忽略 */ }
                groupDefs.containsKey(g.name) -> { /* 同名重复取首个 */ }
                else -> groupDefs[g.name] = g
            }
        }
        if (groupDefs.isEmpty()) return null

        // 1) 解析每个策略组的成员 → 节点名列表
        val members = LinkedHashMap<String, MutableList<String>>()
        /**
         * Each group's member list is mutable because breakCycles and the pruning loop below edit
         * it in place.
         */
        for ((name, g) in groupDefs) members[name] = expand(g, nodes, nodeNames, groupDefs.keys)

        // 2) 断环：成员去掉构成环的组引用（DFS）
        breakCycles(members, groupDefs.keys)

        // 3) 剪枝空组 + 剔除失效引用（成员为空的组、引用不存在组的成员），迭代至稳定
        val alive = LinkedHashSet(members.keys)
        var changed: Boolean
        /**
         * Repeats until nothing changes, because removing one group can empty another. Example: A
         * holds only B and B is empty. The first pass drops B and removes B from A. The next pass
         * drops A, now empty.
         */
        do {
            changed = false
            val it = alive.iterator()
            while (it.hasNext()) {
                val n = it.next()
                if (members[n].isNullOrEmpty()) { it.remove(); changed = true }
            }
            if (changed) {
                for (n in alive) {
                    val m = members[n] ?: continue
                    // A member survives only if it is a node, a built-in outbound or a group that
                    // is still alive.
                    if (m.removeAll { it !in nodeSet && it !in BUILTIN && it !in alive }) changed = true
                }
            }
        } while (changed)
        /**
         * Reached when every group ended up empty.
         */
        if (alive.isEmpty()) return null

        // 4) 选主默认组（配置指定且存活的组；否则首个 select 组；否则首个组）
        val defaultGroup = config.default_group
            ?.takeIf { it in alive }
            ?: alive.firstOrNull { typeOf(groupDefs[it]) == "select" }
            ?: alive.first()

        // 5) 手动选择组：首个 select 且含真实节点的组
        val manualGroup = alive.firstOrNull { name ->
            typeOf(groupDefs[name]) == "select" && (members[name]?.any { it in nodeSet } == true)
        }

        // 6) 构建输出
        val proxyGroups = alive.map { name ->
            val g = groupDefs[name]!!
            val type = typeOf(g)
            // Every supported type other than select counts as automatic and gets health-check
            // settings.
            val isAuto = type != "select"
            // For automatic groups, a blank url falls back to DEFAULT_TEST_URL and a missing or
            // non-positive interval becomes 300. lazy defaults to true, and tolerance is set only
            // for url-test; select groups leave all of these null.
            ClashProxyGroup(
                name = name,
                type = type,
                members = members[name]!!.toList(),
                url = if (isAuto) g.url?.takeIf { it.isNotBlank() } ?: DEFAULT_TEST_URL else null,
                interval = if (isAuto) g.interval?.takeIf { it > 0 } ?: 300 else null,
                tolerance = if (type == "url-test") g.tolerance?.takeIf { it > 0 } else null,
                timeout = if (isAuto) g.timeout?.takeIf { it > 0 } else null,
                lazy = if (isAuto) g.lazy ?: true else null,
            )
        }

        // 展示给前端：隐藏组（hidden）不展示；保持原声明序
        val displayGroups = alive.filter { groupDefs[it]?.hidden != true }
        // 声明 collapsed 或 collapsible 的存活组
        val initiallyCollapsed = alive.filter { n ->
            val g = groupDefs[n]
            // A group is marked as initially collapsed if either collapsed or collapsible is set.
            g != null && (g.collapsed || g.collapsible)
        }.toSet()
        return Result(proxyGroups, defaultGroup, manualGroup, displayGroups, initiallyCollapsed)
    }

    /** 策略组类型（去空白、小写；未知或缺省类型降级为 select）。 */
    private fun typeOf(g: PolicyGroup?): String {
        // For example, " URL-Test " becomes "url-test", while a null or unknown type becomes
        // "select".
        val t = g?.type?.trim()?.lowercase() ?: ""
        return if (t !in SUPPORTED_TYPES) "select" else t
    }

    /**
     * 展开单个策略组成员为节点名 / 组名 / 内建出站列表（环与空组由 [resolve] 后续处理）。
     * [groupNames] 为全部真实策略组名，用于校验跨组引用。
     */
    private fun expand(
        g: PolicyGroup,
        nodes: List<NodeEntry>,
        nodeNames: List<String>,
        groupNames: Set<String>,
    ): MutableList<String> {
        val out = LinkedHashSet<String>()
        // A null member list expands to nothing, and the LinkedHashSet drops repeats while keeping
        // first-seen order.
        for (m in g.members ?: emptyList()) {
            val v = m.valueString()
            when (m.kind.trim().lowercase()) {
                "filter" -> {
                    // An invalid include pattern skips this member entirely, while an invalid
                    // exclude pattern just disables exclusion.
                    val whitelist = runCatching { Regex(v) }.getOrNull() ?: continue
                    val blacklist = m.excludeString()?.let { runCatching { Regex(it) }.getOrNull() }
                    nodeNames
                        .filter { whitelist.containsMatchIn(it) }
                        .filter { blacklist == null || !blacklist.containsMatchIn(it) } // 剔除黑名单字段
                        .forEach { out.add(it) }
                }
                "all" -> out.addAll(nodeNames)
                "label" -> nodes.filter { hasLabel(it.meta?.label, v) }.forEach { out.add(it.clashName) }
                "node_id" -> nodes.filter { equalsTrim(it.meta?.id, v) }.forEach { out.add(it.clashName) }
                "node_group" -> nodes.filter { equalsTrim(it.meta?.group, v) }.forEach { out.add(it.clashName) }
                "group" -> if (v in groupNames && v != g.name) out.add(v) // 跨组引用（排除自引用）
                "builtin" -> {
                    // Matching ignores case, so "direct" is stored as "DIRECT".
                    val b = v.uppercase() // DIRECT / REJECT / PASS
                    if (b in BUILTIN) out.add(b)
                }
                else -> {} // 未知成员类型忽略
            }
        }
        return out.toMutableList()
    }

    /** node_group / node_id 匹配（去空白后精确比较，空值不匹配）。 */
    private fun equalsTrim(v: String?, want: String): Boolean =
        !v.isNullOrBlank() && want.isNotBlank() && v.trim() == want.trim()

    /** label 字符串含该标签（按 `, ; | 空格` 切分后去空白精确匹配）。 */
    private fun hasLabel(labels: String?, want: String): Boolean {
        if (labels.isNullOrBlank() || want.isBlank()) return false
        // For example, labels "HK, fast|vip" contain "fast" after splitting and trimming.
        return labels.split(',', ';', '|', ' ').any { it.trim() == want.trim() }
    }

    /** 成员去掉「构成环的组引用」（DFS，三色标记）。 */
    private fun breakCycles(members: MutableMap<String, MutableList<String>>, groupNames: Set<String>) {
        // A missing entry counts as white (0), meaning not yet visited.
        val color = HashMap<String, Int>() // 0=白 1=灰 2=黑
        fun dfs(node: String) {
            color[node] = 1
            val list = members[node] ?: return
            val removed = ArrayList<String>()
            for (ref in list) {
                // Node names and built-in outbounds are not graph edges, so they are skipped.
                if (ref !in groupNames) continue
                when (color[ref] ?: 0) {
                    0 -> dfs(ref)
                    // A gray target is still on the DFS stack, so this edge closes a cycle.
                    // Example: A→B and B→A, visited from A. B sees A gray and drops A, while A
                    // keeps B.
                    1 -> removed.add(ref) // 回边 → 去掉该引用
                }
            }
            if (removed.isNotEmpty()) {
                // Removal is deferred until after the loop so the list is not modified while it is
                // being iterated.
                list.removeAll(removed.toSet())
            }
            color[node] = 2
        }
        // Roots are visited in declaration order, which decides which edge of a cycle gets
        // dropped.
        for (name in members.keys.toList()) if ((color[name] ?: 0) == 0) dfs(name)
    }
}
