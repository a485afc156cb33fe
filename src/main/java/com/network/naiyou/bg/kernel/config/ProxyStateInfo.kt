/*
 * Holds one proxy or group entry; isGroup is true when it lists members or has a current choice.
 */
package com.network.naiyou.bg.kernel.config

/**
 * Single proxy / group state.
 */
data class ProxyStateInfo(
    val name: String,
    val type: String,
    val now: String?,
    val all: List<String>,
    val delayMs: Int?,
    val udp: Boolean,
) {
    val isGroup: Boolean get() = all.isNotEmpty() || now != null
}
