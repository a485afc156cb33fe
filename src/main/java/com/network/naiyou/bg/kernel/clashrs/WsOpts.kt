/*
 * WebSocket options; every field is nullable and defaults to null.
 */
package com.network.naiyou.bg.kernel.clashrs

data class WsOpts(
    val path: String? = null,
    val headers: Map<String, String>? = null,
    val maxEarlyData: Int? = null,
    val earlyDataHeaderName: String? = null
)
