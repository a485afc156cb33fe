/*
 * Keeps node configs, the node list, the selection, favourites, test delays and settings in five
 * MMKV stores opened in multi-process mode, so every process of the app reads the same files.
 * Configs and delay records are stored as Gson JSON strings keyed by guid, and lists as JSON
 * arrays in MAIN. Saving a config through the encode methods also appends its guid to the matching
 * list. Decode methods turn a blank key, a missing value or unreadable JSON into null or an empty
 * list. Methods that read, change and write back a value are synchronized on this object.
 */
package com.network.naiyou.app.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.network.naiyou.app.dto.ERoutingMode
import com.network.naiyou.app.dto.ServerConfig
import com.tencent.mmkv.MMKV

/**
 * 本地存储的统一入口。
 *
 * - SERVER_CONFIG：guid → ServerConfig（JSON）；节点列表（guid 的 JSON 数组）在 MAIN 的 SERVER_LIST。
 * - SERVER_TEST_CONFIG：测速用配置（以节点名为 key），列表在 MAIN 的 TEST_SERVER_LIST。
 * - MAIN：选中节点 SELECTED_SERVER，全局模式选中 GLOBAL_SELECTED_SERVER，收藏 COLLECTED_NODES。
 * - DelayMillis：guid → ServerAffiliationInfo（JSON）。
 * - SETTING：设置项（pref_*）。
 */
object MmkvManager {
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_GLOBAL_SELECTED_SERVER = "GLOBAL_SELECTED_SERVER"
    private const val KEY_SERVER_LIST = "SERVER_LIST"
    private const val KEY_TEST_SERVER_LIST = "TEST_SERVER_LIST"
    private const val KEY_COLLECTED_NODES = "COLLECTED_NODES"
    /** 本地代理配置（id 以 "local:" 开头）在 SETTING 里的 key，见 LocalProxyProfiles。 */
    private const val KEY_LOCAL_PROFILES = "VELO_LOCAL_PROFILES"

    /**
     * Each store opens on first use, and MULTI_PROCESS_MODE lets other processes of the app open
     * the same file.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val serverStorage by lazy { MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE) }
    private val testServerStorage by lazy { MMKV.mmkvWithID("SERVER_TEST_CONFIG", MMKV.MULTI_PROCESS_MODE) }
    private val delayStorage by lazy { MMKV.mmkvWithID("DelayMillis", MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    private val gson = Gson()

    //region 节点配置

    /** 节点 guid 列表（保存顺序）；没有时为空列表。 */
    fun decodeServerList(): MutableList<String> = decodeList(mainStorage, KEY_SERVER_LIST)

    fun encodeServerList(serverList: List<String>) {
        mainStorage.encode(KEY_SERVER_LIST, gson.toJson(serverList))
    }

    /** guid 为空、没有存过或 JSON 读不出时为 null。 */
    fun decodeServerConfig(guid: String): ServerConfig? = decodeConfig(serverStorage, guid)

    /** 保存配置；guid 不在列表里时追加到末尾。返回 guid。 */
    @Synchronized
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        // The config is written before the list, so a guid that shows up in the list already has
        // its config stored.
        serverStorage.encode(guid, gson.toJson(config))
        val list = decodeServerList()
        // Saving an existing guid again only replaces its config and keeps its place in the list.
        if (!list.contains(guid)) {
            list.add(guid)
            encodeServerList(list)
        }
        return guid
    }

    /** 测速用节点的 key 列表（保存顺序）。 */
    fun decodeTestServerList(): MutableList<String> = decodeList(mainStorage, KEY_TEST_SERVER_LIST)

    fun decodeTestServerConfig(guid: String): ServerConfig? = decodeConfig(testServerStorage, guid)

    @Synchronized
    fun encodeTestServerConfig(guid: String, config: ServerConfig): String {
        testServerStorage.encode(guid, gson.toJson(config))
        val list = decodeTestServerList()
        if (!list.contains(guid)) {
            list.add(guid)
            mainStorage.encode(KEY_TEST_SERVER_LIST, gson.toJson(list))
        }
        return guid
    }

    /** 清空全部测速用配置及其列表。 */
    @Synchronized
    fun removeTestServerConfig() {
        // clear wipes every key in the test store, and then the list of test keys in MAIN is
        // dropped as well.
        testServerStorage.clear()
        mainStorage.removeValueForKey(KEY_TEST_SERVER_LIST)
    }

    private fun decodeConfig(storage: MMKV, guid: String): ServerConfig? {
        if (guid.isBlank()) return null
        val json = storage.decodeString(guid)
        if (json.isNullOrBlank()) return null
        // A corrupt entry reads as null instead of throwing, the same as a missing one.
        return try {
            gson.fromJson(json, ServerConfig::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private fun decodeList(storage: MMKV, key: String): MutableList<String> {
        val json = storage.decodeString(key)
        if (json.isNullOrBlank()) return mutableListOf()
        return try {
            // The TypeToken keeps the generic type so Gson builds a list of strings. A stored JSON
            // null gives null, which becomes an empty list.
            gson.fromJson<MutableList<String>>(json, object : TypeToken<MutableList<String>>() {}.type)
                ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    //endregion

    //region 选中节点与路由模式

    /** 当前选中节点的 guid（MAIN 的 SELECTED_SERVER），未选时为 null。 */
    fun selectedGuid(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)?.takeIf { it.isNotBlank() }

    /** 全局模式下选中的节点 guid（MAIN 的 GLOBAL_SELECTED_SERVER），未选时为 null。 */
    fun globalGuid(): String? = mainStorage.decodeString(KEY_GLOBAL_SELECTED_SERVER)?.takeIf { it.isNotBlank() }

    /** 路由模式（SETTING 的 pref_routing_mode，缺省智能路由）是否为全局代理。 */
    fun globalMode(): Boolean =
        (settingsStorage.decodeString("pref_routing_mode") ?: ERoutingMode.BYPASS_LAN_MAINLAND.value) ==
            ERoutingMode.GLOBAL_PROXY.value

    /**
     * guid 对应的节点名：已存节点取 remarks（空时为 guid），本地配置（"local:…"）取其名字；
     * guid 为空或找不到时为 null。
     */
    fun selectedNodeName(guid: String?): String? {
        if (guid.isNullOrBlank()) return null
        // A saved config takes precedence over a local profile. When its remarks are blank, the
        // guid itself is shown as the name.
        decodeServerConfig(guid)?.let { return it.remarks.ifBlank { guid } }
        if (!guid.startsWith("local:")) return null
        return try {
            val profiles = settingsStorage.decodeString(KEY_LOCAL_PROFILES) ?: return null
            // Profiles are a JSON array of objects with id and name. For guid "local:a", the first
            // object whose id is "local:a" supplies the name. Bad JSON or the wrong shape falls
            // into the catch and gives null.
            JsonParser.parseString(profiles).asJsonArray
                .map { it.asJsonObject }
                .firstOrNull { it.get("id")?.asString == guid }
                ?.get("name")?.asString
        } catch (e: Exception) {
            null
        }
    }

    //endregion

    //region 收藏（按节点名）

    fun getAllCollectedNodeIds(): Set<String> =
        mainStorage.decodeStringSet(KEY_COLLECTED_NODES)?.toSet() ?: emptySet()

    /**
     * A null name is never collected.
     */
    fun isCollected(name: String?): Boolean = name != null && getAllCollectedNodeIds().contains(name)

    @Synchronized
    fun addToCollection(name: String?) {
        if (name.isNullOrEmpty()) return
        // This is set addition: adding a name that is already present leaves the set unchanged,
        // and the whole set is written back.
        mainStorage.encode(KEY_COLLECTED_NODES, getAllCollectedNodeIds() + name)
    }

    @Synchronized
    fun removeFromCollection(name: String?) {
        if (name.isNullOrEmpty()) return
        // Removing a name that is not in the set writes the set back unchanged.
        mainStorage.encode(KEY_COLLECTED_NODES, getAllCollectedNodeIds() - name)
    }

    //endregion

    //region 测速结果

    /** 空 guid、没有记录或记录为空时为 null。 */
    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? {
        if (guid.isBlank()) return null
        val json = delayStorage.decodeString(guid)
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson(json, ServerAffiliationInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** 写入 guid 的测速延迟（毫秒，负数表示失败），保留记录里的其他字段。 */
    @Synchronized
    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        if (guid.isBlank()) return
        // A missing or unreadable record starts from the defaults, so the first test creates it.
        val aff = decodeServerAffiliationInfo(guid) ?: ServerAffiliationInfo()
        aff.testDelayMillis = testResult
        delayStorage.encode(guid, gson.toJson(aff))
    }

    /** 把所有记录的延迟清零（记录保留）。 */
    @Synchronized
    fun clearAllTestDelayResults() {
        // A delay of 0 is what ServerAffiliationInfo treats as untested. Keys whose JSON cannot be
        // read are skipped and left as they are.
        delayStorage.allKeys()?.forEach { key ->
            val aff = decodeServerAffiliationInfo(key) ?: return@forEach
            aff.testDelayMillis = 0
            delayStorage.encode(key, gson.toJson(aff))
        }
    }

    //endregion

    //region 设置

    /** 把设置项写入 SETTING；需要服务重载的调用方自己发消息（如 MeFragment 的消息 5）。 */
    fun onAppConfigChanged(key: String, value: String) {
        // The value is stored as a string. Nothing here tells the running service that it changed.
        settingsStorage.encode(key, value)
    }

    //endregion
}
