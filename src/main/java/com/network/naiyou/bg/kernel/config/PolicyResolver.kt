/*
 * Builds the live policy group definitions from the configured groups and the current node list,
 * or returns null when no group survives. resolve keeps the valid group names, expands each
 * group's member specs into concrete names, cuts reference cycles, then prunes empty groups and
 * dead references until nothing changes. The expansion produces one `members` map, and breakCycles
 * and the pruning loop edit its lists in place, so their order matters. Non-select groups get
 * probe settings, and the panel lists come from the surviving groups.
 */
package com.network.naiyou.bg.kernel.config

import com.network.naiyou.app.util.NodeMetaStore
import com.network.naiyou.data.model.bean.PolicyConfig
import com.network.naiyou.data.model.bean.PolicyGroup

/**
 * 代理策略组引擎：用 [PolicyConfig] 里的策略组 + 当前节点，算出运行时生效的策略组定义。
 *
 * - 内置动作 `DIRECT`/`REJECT`/`PASS` 当成员占位，不算策略组；与节点或内置动作同名的组被跳过。
 * - 成员 kind：`all`、`group:<组>`、`label:<名>`、`node_group:<组>`、`node_id:<id>`、
 *   `builtin:<字面量>`、`filter:<正则>` + 可选 `exclude:<正则>`，在「展开」阶段消解成具体名字。
 * - 没有任何有效策略组 → 返回 null。
 */
object PolicyResolver {

    /** 默认健康检测地址（204 探测页）。 */
    const val DEFAULT_TEST_URL = "http://www.gstatic.com/generate_204"

    /** 内置动作：可作成员，不算策略组。 */
    private val BUILTIN = setOf("DIRECT", "REJECT", "PASS")

    /**
     * typeOf turns any type outside this set into "select", so an unknown type becomes a
     * manual-choice group rather than an error.
     */
    private val SUPPORTED_TYPES = setOf("select", "url-test", "fallback", "load-balance")

    /** 一个节点及其 meta（meta 为 null = 该节点没有任何 meta）。 */
    data class NodeEntry(val nodeName: String, val meta: NodeMetaStore.NodeMeta?)

    /**
     * 解析结果：策略组定义 + 默认组名 + 手动选择组名 + 面板可见组 + 默认收起的组。
     */
    data class Result(
        /** 本次生效的策略组（含已展开的成员名单），供配置生成。 */
        val groups: List<ProxyGroupDef>,
        /** 默认组。 */
        val defaultGroup: String,
        /** 面板的手动选择组；没有符合条件的组时为 null。 */
        val manualGroup: String?,
        /** 面板可见组（存活且未标 `hidden` 的组，保持原顺序）。 */
        val displayGroups: List<String>,
        /** UI 应默认收起的策略组名。 */
        val initiallyCollapsed: Set<String> = emptySet(),
    )

    /**
     * 主入口：用 PolicyConfig + 节点名单 + 每节点 meta 算出 [Result]；无任何有效策略组返回 null。
     */
    fun resolve(
        config: PolicyConfig,
        nodes: List<NodeEntry>,
        /**
         * 成员 `node_id` 的值 → 本地节点名；其值同样视为节点名。
         */
        localNames: Map<String, String> = emptyMap(),
    ): Result? {
        // A null group list, or one whose names are all blank, yields null.
        val raw = config.groups ?: return null
        val seen = raw.filter { it.name.isNotBlank() }
        if (seen.isEmpty()) return null
        // 全部节点名 + localNames 中的本地名，用于判断成员是否为节点。
        val allNodeNames = nodes.map { it.nodeName }
        // Adding the localNames values lets a member that names a local node survive pruning even
        // when that node is not in `nodes`.
        val nodeLike = (allNodeNames + localNames.values).toHashSet()

        // 策略组名单：跳过与节点名、内置动作同名的组及重名组（保留首个）。
        val groupsByName = LinkedHashMap<String, PolicyGroup>()
        for (g in seen) {
            val n = g.name
            // Only the first group with a given name is kept; for two groups named "A", the second
            // is dropped.
            if (n in nodeLike || n in BUILTIN || n in groupsByName) continue
            groupsByName[n] = g
        }
        if (groupsByName.isEmpty()) return null

        // 成员展开（含内置，组引用保持组名，环 / 死链后面统一清理）。
        val members = LinkedHashMap<String, MutableList<String>>()
        // Only kept group names are passed in, so a `group:` member that points at a skipped or
        // unknown group is never added.
        for ((n, g) in groupsByName) members[n] = expand(g, nodes, allNodeNames, groupsByName.keys, localNames)

        // 切断组间引用的 DFS 回边，消除环。
        breakCycles(members, groupsByName.keys)

        // 反复删除成员为空的组，以及指向已删组的死引用，直到不再变化（删组会让引用它的组变空）。
        val active = LinkedHashSet(members.keys)
        var changed: Boolean
        do {
            changed = false
            val iterator = active.iterator()
            while (iterator.hasNext()) {
                val memberList = members[iterator.next()]
                if (memberList == null || memberList.isEmpty()) { iterator.remove(); changed = true }
            }
            if (changed) {
                for (tag in active) {
                    val memberList = members[tag] ?: continue
                    // Worked case: A=[B], B=[]. The first pass drops B, A loses its B entry and
                    // becomes empty, and the next pass drops A as well.
                    if (memberList.removeAll { it !in nodeLike && it !in BUILTIN && it !in active }) changed = true
                }
            }
        } while (changed)
        if (active.isEmpty()) return null

        // 默认组：优先用户指定且仍存活的组；否则首个 select 存活组；再不行首个存活。
        val defaultGroup = config.default_group?.takeIf { it in active }
            ?: active.firstOrNull { typeOf(groupsByName[it]) == "select" }
            ?: active.first()

        // 手动选择组：优先名为「手动」的组，否则首个存活、类型为 select 且含实际节点的组。
        val manualGroup = (listOf(KernelConfigRenderer.GROUP_MANUAL) + active).firstOrNull { n ->
            n in active && typeOf(groupsByName[n]) == "select" && members[n]?.any { it in nodeLike } == true
        }

        // Every name in `active` is a key of groupsByName and of members, so both lookups find it.
        val defs = active.map { n ->
            val g = groupsByName[n]!!
            val t = typeOf(g)
            // Every non-select type is probed: a blank url falls back to DEFAULT_TEST_URL, and a
            // missing or non-positive interval becomes 300. A select group gets null for all probe
            // fields.
            val auto = t != "select"
            ProxyGroupDef(
                name = n,
                type = t,
                proxies = members[n]!!.toList(),
                url = if (auto) g.url?.takeIf { it.isNotBlank() } ?: DEFAULT_TEST_URL else null,
                interval = if (auto) (g.interval?.takeIf { it > 0 } ?: 300) else null,
                tolerance = if (t == "url-test") g.tolerance?.takeIf { it > 0 } else null,
                timeout = if (auto) g.timeout?.takeIf { it > 0 } else null,
                lazy = if (auto) (g.lazy ?: true) else null,
            )
        }

        // 面板可见组：存活且未标 hidden 的组。
        val display = active.filter { groupsByName[it]?.hidden != true }
        // 默认收起：标了 collapsed 或 collapsible 的组。
        val collapsed = active.filter {
            // A group counts as collapsed by default if either flag is set.
            val g = groupsByName[it] ?: return@filter false
            g.collapsed || g.collapsible
        }.toSet()

        return Result(defs, defaultGroup, manualGroup, display, collapsed)
    }

    /** 规范化组类型；未知或缺省类型按 select 处理。 */
    private fun typeOf(g: PolicyGroup?): String =
        (g?.type?.trim()?.lowercase() ?: "").let { if (it in SUPPORTED_TYPES) it else "select" }

    /** 把批量成员描述展开成（组名｜内置｜节点）名字列表，按首次出现去重。 */
    private fun expand(
        g: PolicyGroup,
        nodes: List<NodeEntry>,
        nodeNames: List<String>,
        groupNames: Set<String>,
        localNames: Map<String, String>,
    ): MutableList<String> {
        // The linked set keeps the order of first appearance, so a node added by `all` is not
        // added again by a later `node_id`.
        val out = linkedSetOf<String>()
        for (m in g.members.orEmpty()) {
            val v = m.valueString()
            // The kind is matched trimmed and case-insensitively, so " Filter " works like
            // "filter".
            when (m.kind.trim().lowercase()) {
                "all" -> out.addAll(nodeNames)
                // 引用其它策略组（不能引用自身）。
                "group" -> {
                    // A direct self-reference is dropped here; longer cycles are left for
                    // breakCycles.
                    if (v in groupNames && v != g.name) out.add(v)
                }
                // 按节点 meta 筛选。
                "label" -> out.addAll(nodes.filter { hasLabel(it.meta?.label, v) }.map { it.nodeName })
                "builtin" -> v.uppercase().let { if (it in BUILTIN) out.add(it) }
                "node_group" -> out.addAll(nodes.filter { equalsTrim(it.meta?.group, v) }.map { it.nodeName })
                "node_id" -> {
                    // 先加入 localNames 中对应的本地节点名，再加入 meta id 匹配的节点。
                    localNames[v]?.let { out.add(it) }
                    // The localNames entry goes in before the nodes whose meta id matches.
                    out.addAll(nodes.filter { equalsTrim(it.meta?.id, v) }.map { it.nodeName })
                }
                "filter" -> {
                    // An invalid include pattern skips this member entirely, while an invalid
                    // exclude pattern means nothing is excluded.
                    val pos = runCatching { v.toRegex() }.getOrNull() ?: continue
                    val neg = m.excludeString()?.let { runCatching { it.toRegex() }.getOrNull() }
                    // containsMatchIn is a substring search, so "HK" matches "HK-01". Only names
                    // from `nodes` are tested, never local names.
                    out.addAll(nodeNames.filter { pos.containsMatchIn(it) && (neg == null || !neg.containsMatchIn(it)) })
                }
                // 未知 kind 忽略。
                else -> {}
            }
        }
        return out.toMutableList()
    }

    /**
     * A blank value on either side never matches, so a node without meta is never picked by
     * `node_group` or `node_id`.
     */
    private fun equalsTrim(a: String?, b: String): Boolean =
        when {
            a.isNullOrBlank() -> false
            b.isBlank() -> false
            a.trim() == b.trim() -> true
            else -> false
        }

    /** label 是否含目标标签（label 是以 `,`、`;`、`|`、空格分隔的集合）。 */
    private fun hasLabel(labels: String?, want: String): Boolean =
        when {
            labels.isNullOrBlank() -> false
            want.isBlank() -> false
            // Worked case: labels "hk, fast|premium" split into "hk", "fast" and "premium", so
            // want "fast" gives true.
            labels.split(',', ';', '|', ' ').any { it.trim() == want.trim() } -> true
            else -> false
        }

    /** 移除组间引用上的 DFS 回边以消除环。 */
    private fun breakCycles(members: Map<String, MutableList<String>>, groupNames: Set<String>) {
        // 1 marks a group on the current DFS path, and 2 marks a group that is finished.
        val state = HashMap<String, Int>() // 0 白,1 灰,2 黑
        fun dfs(u: String) {
            state[u] = 1
            val list = members[u] ?: return
            val back = ArrayList<String>()
            for (v in list) {
                if (v !in groupNames) continue
                when (state[v] ?: 0) {
                    0 -> dfs(v)
                    // A gray target is an ancestor on the current path, so this edge closes a
                    // cycle. It is removed after the loop so the list is not changed while it is
                    // iterated.
                    1 -> back.add(v) // 回边：遍历完再删
                }
            }
            if (back.isNotEmpty()) list.removeAll(back.toSet())
            state[u] = 2
        }
        // The key order decides which edge is cut. For A→B and B→A, dfs(A) reaches B, finds A gray
        // and removes A from B, so A→B is kept.
        for (n in members.keys.toList()) if ((state[n] ?: 0) == 0) dfs(n)
    }
}
