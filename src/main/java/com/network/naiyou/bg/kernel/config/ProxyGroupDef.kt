package com.network.naiyou.bg.kernel.config

/**
 * One Mihomo policy group definition.
 */
data class ProxyGroupDef(
    val name: String,
    val type: String,
    val proxies: List<String>,
    val now: String? = null,
    val url: String? = null,
    val interval: Int? = null,
    val tolerance: Int? = null,
    val timeout: Int? = null,
    val lazy: Boolean? = null,
)
