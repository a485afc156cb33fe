/*
 * Immutable description of a proxy group: its name, type, member proxy names and optional
 * settings.
 */
package com.network.naiyou.bg.kernel.clashrs

data class ClashProxyGroup(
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
