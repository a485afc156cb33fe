/*
 * Combines a subscription's policy groups with locally stored custom groups into a new
 * PolicyConfig built with copy. Base groups keep their order. A tombstone drops a same-named base
 * group, except the default group. A live custom group with the same name replaces the base group
 * in place. The remaining live groups are appended in order, and those flagged joinDefault are
 * then linked into the default group as group members.
 */
package com.network.naiyou.app.util

import com.network.naiyou.data.model.bean.PolicyConfig
import com.network.naiyou.data.model.bean.PolicyGroup
import com.network.naiyou.data.model.bean.PolicyMember

/**
 * 套餐订阅的策略组合并（纯函数,无状态无 IO）。
 *
 *   merged = base(套餐策略组) + custom(本地策略组)
 *
 * 【合并原则】
 * • 本地组 join_default=true 的,以 group 成员并入套餐的 [PolicyConfig.default_group]。
 * • 墓碑 / 同名套餐组以**套餐为骨**:墓碑去掉同名套餐组(默认组除外),同名本地组整组替换。
 *
 * 【优雅降级】无本地组 → base 原样返回。
 */
object PolicyMerger {

    fun merge(
        base: PolicyConfig,
        custom: List<CustomPolicyStore.CustomGroup> = CustomPolicyStore.all(),
    ): PolicyConfig {
        // With no custom groups, the same base instance is returned unchanged.
        if (custom.isEmpty()) return base

        val baseGroups = base.groups ?: emptyList()
        val defName = base.default_group

        val tombstones = custom.filter { it.isTombstone }.map { it.name }.toSet()
        // The sort is stable, so groups with equal order keep their store order. That order sets
        // the order in which new groups are appended.
        val live = custom.filter { !it.isTombstone }.sortedBy { it.order }
        // If two live groups share a name, associateBy keeps the later one, so only that one can
        // replace a base group.
        val liveByName = live.associateBy { it.name }

        val merged = ArrayList<PolicyGroup>(baseGroups.size + live.size)
        // Names collected here stop a replacing group from being appended again in the second
        // loop.
        val replacedNames = HashSet<String>()

        for (g in baseGroups) {
            // 墓碑盖套餐组,但绝不盖默认组。
            if (g.name in tombstones && g.name != defName) continue
            // 同名本地组 → 整组替换。
            val mod = liveByName[g.name]
            if (mod != null) {
                merged.add(toPolicyGroup(mod, fallback = g))
                replacedNames.add(g.name)
            } else {
                merged.add(g)
            }
        }

        // 纯增量组追加在后;join_default 且不是默认组本身的,记下待并入默认组。
        val linkNames = ArrayList<String>()
        for (g in live) {
            if (g.name !in replacedNames) {
                merged.add(toPolicyGroup(g, fallback = null))
                // Example: the default group is "Proxy" and custom "HK" has joinDefault set. "HK"
                // is appended here, and "HK" is then added to Proxy's members.
                if (g.joinDefault && g.name != defName) linkNames.add(g.name)
            }
        }

        return base.copy(groups = if (linkNames.isEmpty()) merged else linkIntoDefault(merged, defName, linkNames))
    }

    /** 把 [names] 中默认组尚未包含的组名,以 group 成员追加到默认组末尾;无默认组名时原样返回。 */
    private fun linkIntoDefault(groups: List<PolicyGroup>, defaultName: String?, names: List<String>): List<PolicyGroup> {
        // A null or blank default name means nothing is linked.
        if (defaultName.isNullOrBlank()) return groups
        return groups.map { g ->
            if (g.name != defaultName) return@map g
            val members = g.members ?: emptyList()
            // Names already present as any member's valueString() are skipped, so repeated merges
            // add no duplicates.
            val existing = members.map { it.valueString() }.toHashSet()
            val extra = names.filter { it !in existing }.map { PolicyMember(kind = PolicyMember.KIND_GROUP, value = it) }
            if (extra.isEmpty()) g else g.copy(members = members + extra)
        }
    }

    /**
     * Custom member strings become KIND_NODE_ID members, and a blank url becomes null. Timeout and
     * lazy come only from the replaced group, so new groups get null.
     */
    private fun toPolicyGroup(g: CustomPolicyStore.CustomGroup, fallback: PolicyGroup?) =
        PolicyGroup(
            name = g.name,
            type = g.type,
            // 折叠状态沿用被替换的套餐组,纯增量组默认不折叠。
            collapsed = fallback?.collapsed ?: false,
            collapsible = fallback?.collapsible ?: false,
            members = g.members.map { m -> PolicyMember(kind = PolicyMember.KIND_NODE_ID, value = m) },
            url = g.url?.takeIf { it.isNotBlank() },
            interval = g.interval,
            tolerance = g.tolerance,
            timeout = fallback?.timeout,
            lazy = fallback?.lazy,
        )

}
