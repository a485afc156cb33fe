package com.network.naiyou.bg.kernel.config

/**
 * Limits are strings; only hKeepAlivePeriod is an Int. All default to null.
 */
data class XhttpReuseSettings(
    val maxConcurrency: String? = null,
    val maxConnections: String? = null,
    val cMaxReuseTimes: String? = null,
    val hMaxRequestTimes: String? = null,
    val hMaxReusableSecs: String? = null,
    val hKeepAlivePeriod: Int? = null,
)
