/*
 * Builds a compact per-name snapshot of nodes and stores it as one JSON string in the shared
 * multi-process MMKV "SETTING" instance, then reads it back as a name-keyed map. Each save
 * replaces the whole stored map, so the last call wins, while all only reads. When the MMKV
 * instance is null, save writes nothing and all returns an empty map.
 */
package com.network.naiyou.app.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.network.naiyou.data.model.bean.Node
import com.tencent.mmkv.MMKV

/**
 * 节点元数据本地缓存（按节点名同步）。
 *
 * [save] 把 name → meta 写入 MMKV（"SETTING"，key 为 [KEY_NODE_META]），
 * [all] 取出全部快照。
 */
object NodeMetaStore {
    private const val KEY_NODE_META = "NODE_META"

    /** 共用 "SETTING" 这份 mmap，按 key 隔离。 */
    private val storage: MMKV? by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private val gson: Gson by lazy { Gson() }

    /** 精简版 Node 元数据。 */
    data class NodeMeta(
        val name: String = "",
        val id: String = "",
        val group: String = "",
        val label: String = "",
        val proto: String = ""
    )

    /**
     * 持久化一次 nodes（全量覆盖，按 name 去重，空名字跳过）。
     * 异常一律吞掉，避免阻塞主流程。
     */
    fun save(nodes: List<Node>) {
        /**
         * LinkedHashMap keeps the first-seen order of the input list, so the stored JSON and the
         * map from all() follow that order.
         */
        val map = LinkedHashMap<String, NodeMeta>().apply {
            nodes.forEach { n ->
                val key = n.name.orEmpty()
                // Duplicate names keep the first node: two nodes named "A" with ids 1 and 2 store
                // only id 1.
                if (key.isBlank() || containsKey(key)) return@forEach
                put(
                    key,
                    NodeMeta(
                        name = key,
                        id = n.id.toString(),
                        group = n.group.orEmpty(),
                        label = n.leables.orEmpty(),
                        proto = protoOf(n)
                    )
                )
            }
        }
        /**
         * Any exception from serialization or encode is discarded, so save still returns normally.
         */
        runCatching { storage?.encode(KEY_NODE_META, gson.toJson(map)) }
    }

    /** 取全部缓存快照；无缓存或解析失败时为空 map。 */
    fun all(): Map<String, NodeMeta> {
        val raw = storage?.decodeString(KEY_NODE_META)
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching {
            val type = object : TypeToken<LinkedHashMap<String, NodeMeta>>() {}.type
            gson.fromJson<LinkedHashMap<String, NodeMeta>>(raw, type) ?: LinkedHashMap()
        }.getOrDefault(emptyMap())
    }

    private fun protoOf(n: Node): String = when {
        // For example, type "v2ray" with vless 0 gives "vmess", and a null type gives "".
        n.type == "v2ray" -> if (n.vless == 1) "vless" else "vmess"
        else -> n.type.orEmpty()
    }
}
