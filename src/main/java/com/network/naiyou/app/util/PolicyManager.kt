/*
 * Keeps the server-fetched policy config as JSON under its own key in the shared "SETTING" MMKV
 * store and produces the config that should be applied. effective reads the cache, falls back to
 * the built-in two-group config, and passes the result through PolicyMerger.merge. refresh lets
 * one caller at a time through a mutex, throttles by elapsed time, and then hands off to
 * doRefresh. doRefresh sends the cached version to the API and overwrites the cache only with a
 * non-empty config whose version differs. cached re-parses the stored JSON on each call, so
 * effective and version follow the latest write.
 */
package com.network.naiyou.app.util

import android.os.SystemClock
import com.google.gson.Gson
import com.network.naiyou.app.network.apiService
import com.network.naiyou.data.model.bean.PolicyConfig
import com.network.naiyou.data.model.bean.PolicyGroup
import com.network.naiyou.data.model.bean.PolicyMember
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 策略中心对外入口：拉取 → 本地缓存（MMKV）→ 版本对齐 → 给出合并后生效的策略。
 *
 * 生效顺序：
 *   1. 优先取本地缓存（上次成功拉取的服务端策略）；
 *   2. 缓存为空才用内置默认兜底；
 *   3. 无论哪种，都再经 [PolicyMerger] 合并一次。
 */
object PolicyManager {

    /**
     * The root group in builtin reaches the manual group through this name, so the two constants
     * must stay distinct.
     */
    const val BUILTIN_DEFAULT = "默认"
    const val BUILTIN_MANUAL = "手动"

    private const val KEY_POLICY = "POLICY_CONFIG"

    /**
     * Shares the "SETTING" instance with NodeMetaStore; the two are kept apart only by their keys.
     */
    private val storage: MMKV? by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private val gson: Gson by lazy { Gson() }

    /** 串行化 refresh 入口，避免并发触发重复请求。 */
    private val refreshLock = Mutex()

    /** 节流：两次 refresh 间隔小于 [MIN_REFRESH_INTERVAL_MS] 直接返回 false。 */
    private var lastRefreshAt: Long = 0L
    private const val MIN_REFRESH_INTERVAL_MS = 5000L

    /** 本地缓存的上次成功拉取结果；无缓存、解析失败或 groups 为空时返回 null。 */
    fun cached(): PolicyConfig? {
        val raw = storage?.decodeString(KEY_POLICY)
        if (raw.isNullOrBlank()) return null
        // Malformed JSON gives null, the same as having no cache, so effective falls back to
        // builtin.
        return runCatching { gson.fromJson(raw, PolicyConfig::class.java) }
            .getOrNull()
            ?.takeIf { !it.groups.isNullOrEmpty() }
    }

    /**
     * 当前生效策略：缓存优先 → 内置兜底，再经 [PolicyMerger] 合并。
     */
    fun effective(): PolicyConfig = PolicyMerger.merge(cached() ?: builtin())

    /** 内置默认：根组只列「手动」组；手动组包含全部节点和直连。 */
    fun builtin(): PolicyConfig = PolicyConfig(
        version = 0,
        default_group = BUILTIN_DEFAULT,
        groups = listOf(
            PolicyGroup(
                name = BUILTIN_DEFAULT, type = "select",
                members = listOf(PolicyMember(kind = PolicyMember.KIND_GROUP, value = BUILTIN_MANUAL))
            ),
            PolicyGroup(
                name = BUILTIN_MANUAL, type = "select",
                members = listOf(
                    // 全部节点
                    PolicyMember(kind = PolicyMember.KIND_ALL),
                    // 直连
                    PolicyMember(kind = PolicyMember.KIND_BUILTIN, value = "DIRECT")
                )
            )
        )
    )

    /**
     * 0 means there is no usable cache, and it is the same value doRefresh sends in that case.
     */
    fun version(): Long = cached()?.version ?: 0L

    /**
     * 拉最新策略并同步。
     *
     * @return 缓存已更新为新版时为 true；节流命中、无变化或失败时为 false。
     */
    suspend fun refresh(): Boolean = refreshLock.withLock {
        val now = SystemClock.elapsedRealtime()
        // For example, with lastRefreshAt 10000 and now 13000, the gap of 3000 is below 5000, so
        // the call returns false without a request.
        if (now - lastRefreshAt < MIN_REFRESH_INTERVAL_MS) return@withLock false
        // The timestamp is set before the request, so a failed attempt also blocks retries for 5
        // s.
        lastRefreshAt = now

        doRefresh()
    }

    /** refresh 的实际落地（已过节流/锁）：带上本地版本请求，版本不同才覆盖缓存。 */
    private suspend fun doRefresh(): Boolean {
        try {
            val cur = cached()
            val curVersion = cur?.version ?: 0L
            val resp = apiService.getPolicy("1.7.13", curVersion)
            if (resp.ret != 1) return false
            val newConfig = resp.data ?: return false
            // 空 groups 视为无效，不覆盖本地。
            if (newConfig.groups.isNullOrEmpty()) return false
            // 版本相同视为无变化，不落盘。
            if (cur != null && cur.version == newConfig.version) return false
            storage?.encode(KEY_POLICY, gson.toJson(newConfig))
            return true
        } catch (e: Exception) {
            // Network and parsing errors are printed and reported as false.
            e.printStackTrace()
            return false
        }
    }
}
