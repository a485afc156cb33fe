package com.network.naiyou.bg.kernel.clashrs

/**
 * HTTP/2 传输选项
 */
data class H2Opts(
    val host: List<String>? = null,
    val path: String? = null
)
