/*
 * Keeps the active base URL in a volatile field backed by MMKV. current() reads and checks the
 * stored value once, then serves it from memory; select() updates both the field and the storage.
 */
package com.network.naiyou.app.network

import com.network.naiyou.app.util.Log
import com.tencent.mmkv.MMKV

/**
 * 线路管理器。读取「当前生效线路」，并持久化所选线路供下次启动使用。
 */
object ServerEndpoint {
    private const val MMKV_ID = "app"
    private const val KEY = "fastest_base_url"
    @Volatile private var cached: String? = null

    /** 当前生效的主线路（baseUrl）；已存线路不在 [ApiService.base_url] 中时用默认线路 */
    fun current(): String {
        cached?.let { return it }
        val stored = MMKV.mmkvWithID(MMKV_ID).decodeString(KEY)
            ?.takeIf { it in ApiService.base_url }
        val url = stored ?: ApiService.SERVER_URL   // 默认主线路
        cached = url
        return url
    }

    /** 设为当前并持久化。 */
    fun select(url: String) {
        if (url == cached) return
        cached = url
        MMKV.mmkvWithID(MMKV_ID).encode(KEY, url)
        Log.d("ServerEndpoint", "线路切换 -> $url")
    }
}
