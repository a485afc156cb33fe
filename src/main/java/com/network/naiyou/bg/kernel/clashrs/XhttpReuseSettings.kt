package com.network.naiyou.bg.kernel.clashrs

/**
 * XHTTP request/connection reuse (Xray `xmux`). All fields are optional.
 */
data class XhttpReuseSettings(
    val maxConcurrency: String? = null,
    val maxConnections: String? = null,
    val cMaxReuseTimes: String? = null,
    val hMaxRequestTimes: String? = null,
    val hMaxReusableSecs: String? = null,
    val hKeepAlivePeriod: Int? = null,
)
