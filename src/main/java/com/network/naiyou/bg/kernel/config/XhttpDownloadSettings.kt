/*
 * Holds path, host, headers, server, port, TLS and REALITY settings for another endpoint; every
 * field is nullable and defaults to null.
 */
package com.network.naiyou.bg.kernel.config

import com.google.gson.annotations.SerializedName

/**
 * With Gson, serverName uses the JSON key "servername"; the other keys use their property names.
 */
data class XhttpDownloadSettings(
    val path: String? = null,
    val host: String? = null,
    val headers: Map<String, String>? = null,
    val reuseSettings: XhttpReuseSettings? = null,
    val server: String? = null,
    val port: Int? = null,
    val tls: Boolean? = null,
    val alpn: List<String>? = null,
    val realityOpts: RealityOpts? = null,
    val skipCertVerify: Boolean? = null,
    @field:SerializedName("servername") val serverName: String? = null,
    val clientFingerprint: String? = null
)
