/*
 * Keeps one remembered member name per group: all() parses the stored JSON map, get reads from it,
 * and put copies it, sets one entry and writes the whole map back.
 */
package com.network.naiyou.app.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/**
 * 每个策略分组"上次选中的成员名"的持久化层。
 *
 * `(group → member)` 以一个 JSON map 存在 MMKV `SETTING` namespace（多进程模式）的
 * `GROUP_SELECTION` key 下。
 */
object GroupSelectionStore {

    private const val KEY_GROUP_SELECTION = "GROUP_SELECTION"

    private val storage: MMKV? by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private val gson by lazy { Gson() }

    /** 全量一次性读回 `(group → member)`。空时返回空 map（非 null）。*/
    fun all(): Map<String, String> {
        val raw = storage?.decodeString(KEY_GROUP_SELECTION)
        if (raw.isNullOrBlank()) return emptyMap()
        val type = object : TypeToken<LinkedHashMap<String, String>>() {}.type
        // Malformed JSON reads as an empty map.
        return runCatching { gson.fromJson<LinkedHashMap<String, String>>(raw, type) ?: LinkedHashMap() }
            .getOrElse { emptyMap() }
    }

    /**
     * A blank stored member counts as no selection.
     */
    fun get(group: String): String? = all()[group]?.takeIf { it.isNotBlank() }

    fun put(group: String, member: String) {
        if (group.isBlank() || member.isBlank()) return
        // Copying into a LinkedHashMap keeps insertion order, and updating an existing group keeps
        // its position.
        val current = LinkedHashMap(all())
        current[group] = member
        runCatching { storage?.encode(KEY_GROUP_SELECTION, gson.toJson(current)) }
    }
}
