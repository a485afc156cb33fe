/*
 * Holds optional XHTTP transport options, with every property defaulting to null and reuse and
 * download tuning nested separately.
 */
package com.network.naiyou.bg.kernel.clashrs

import com.network.naiyou.bg.kernel.config.XhttpDownloadSettings

data class XhttpOpts(
    val path: String? = null,
    val host: String? = null,
    val mode: String? = null,
    val headers: Map<String, String>? = null,
    val reuseSettings: XhttpReuseSettings? = null,
    val downloadSettings: XhttpDownloadSettings? = null,
)
