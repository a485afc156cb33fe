/*
 * Holds WebSocket options, all of them optional and null by default.
 */
package com.network.naiyou.bg.kernel.config

data class WsOpts(
    val path: String? = null,
    val headers: Map<String, String>? = null,
    val maxEarlyData: Int? = null,
    val earlyDataHeaderName: String? = null,
)
