/*
 * Stores custom policy groups as one JSON list, and every reader starts from all(), which parses
 * the whole list and drops entries with blank names. groups() then hides tombstones and sorts by
 * order, and find and isCustom build on it, so a tombstoned name counts as not custom. save,
 * delete and restore each read the full list through all(), change it in memory and pass the whole
 * list to write.
 */
package com.network.naiyou.app.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/**
 * 自定义策略分组的本地持久化。
 *
 *   - `members` 是成员节点 id（PolicyMerger 以 node_id 引用），按顺序保留
 *   - 删除服务端来源的组走 tombstone：本地另存一条 `deleted = true` 的记录，[restore] 可清掉它
 *   - `order` 决定显示顺序；`order` 为 0 的组保存时取 `max(order) + 1`
 *
 * 持久化介质：MMKV `SETTING` namespace（多进程模式），key 为 `CUSTOM_POLICY_GROUPS`，
 * 值整体是一个 JSON 列表；每次写入都读改写整个列表。
 */
object CustomPolicyStore {
    private const val KEY_CUSTOM_GROUPS = "CUSTOM_POLICY_GROUPS"

    /**
     * When this is null, reads return empty results and writes are skipped without error.
     */
    private val storage: MMKV? by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private val gson by lazy { Gson() }

    /** 自定义组实体。*/
    data class CustomGroup(
        val name: String = "",
        val type: String = "select",
        val members: List<String> = emptyList(),
        val url: String? = null,
        val interval: Int? = null,
        val tolerance: Int? = null,
        val joinDefault: Boolean = true,
        val order: Int = 0,
        /** tombstone：服务端组被删时记下，本地保留以便恢复。*/
        val deleted: Boolean = false,
    ) {
        val isTombstone: Boolean get() = deleted
    }

    /** 单组代理类型的枚举字面量。*/
    val TYPES = listOf("select", "url-test", "fallback", "load-balance")

    val TYPE_LABELS = mapOf(
        "select" to "手动选择",
        "url-test" to "自动测速",
        "fallback" to "故障转移",
        "load-balance" to "负载均衡",
    )

    /** 读全量（含 tombstone），忽略名称为空的项。*/
    fun all(): List<CustomGroup> {
        val raw = storage?.decodeString(KEY_CUSTOM_GROUPS)
        if (raw.isNullOrBlank()) return emptyList()
        val type = object : TypeToken<List<CustomGroup>>() {}.type
        // Unparseable JSON reads as no groups, so the next write replaces it with the new list.
        return runCatching { gson.fromJson<List<CustomGroup>>(raw, type) ?: emptyList() }
            .getOrElse { emptyList() }
            .filter { it.name.isNotBlank() }
    }

    /** 读活组（排除 tombstone），按 order 升序。*/
    fun groups(): List<CustomGroup> = all().filterNot { it.isTombstone }.sortedBy { it.order }

    fun find(name: String): CustomGroup? = groups().firstOrNull { it.name == name }

    fun isCustom(name: String): Boolean = find(name) != null

    /** 新建保存 = 覆盖同名（编辑语义同样走这里）。`order` 为 0 时自动加到末尾。*/
    fun save(group: CustomGroup) {
        if (group.name.isBlank()) return
        val list = all().toMutableList()
        val idx = list.indexOfFirst { it.name == group.name }
        // The maximum includes tombstones and the entry being replaced. For example, existing
        // orders 2 and 5 give 6, and an empty list gives 1, so editing a group while passing order
        // 0 moves it to the end.
        val withOrder = if (group.order != 0) group else group.copy(order = ((list.maxOfOrNull { it.order } ?: 0) + 1))
        if (idx >= 0) list[idx] = withOrder else list.add(withOrder)
        write(list)
    }

    /**
     * 删除自定义组。
     *
     * - 本地来源（[isFromServer] = false）：直接整条擦除
     * - 服务端来源（[isFromServer] = true）：擦除后另写一条只带 name 的 tombstone
     */
    fun delete(name: String, isFromServer: Boolean) {
        // Every entry with this name, live or tombstone, is removed first, so repeated deletes
        // leave at most one tombstone.
        val list = all().filterNot { it.name == name }.toMutableList()
        if (isFromServer) {
            list.add(CustomGroup(name = name, type = "select", deleted = true))
        }
        write(list)
    }

    /** 清掉本地对应的 tombstone。*/
    fun restore(name: String) {
        // Only the tombstone is dropped; a live group with the same name is kept.
        write(all().filterNot { it.name == name && it.isTombstone })
    }

    private fun write(list: List<CustomGroup>) {
        runCatching { storage?.encode(KEY_CUSTOM_GROUPS, gson.toJson(list)) }
    }
}
