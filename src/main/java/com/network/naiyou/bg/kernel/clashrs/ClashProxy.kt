package com.network.naiyou.bg.kernel.clashrs

import com.google.gson.annotations.SerializedName

/**
 * Proxy entry of a Clash configuration.
 */
data class ClashProxy(
    val name: String,
    val type: String,
    val server: String? = null,
    val port: Int? = null,

    // UDP support
    val udp: Boolean? = null,

    // Credentials
    val password: String? = null,
    val cipher: String? = null,
    val uuid: String? = null,
    @SerializedName("alterId") val alterId: Int? = null,
    val flow: String? = null,
    val username: String? = null,
    val path: String? = null,

    // ECH options
    val echOpts: EchOpts? = null,

    // Port range
    val ports: String? = null,

    val transport: String? = null,
    val trafficPattern: String? = null,

    // TLS options
    val tls: Boolean? = null,
    val sni: String? = null,
    @SerializedName("servername") val serverName: String? = null,
    val skipCertVerify: Boolean? = null,
    val alpn: List<String>? = null,
    val clientFingerprint: String? = null,

    // Transport options
    val network: String? = null,
    val wsOpts: WsOpts? = null,
    val grpcOpts: GrpcOpts? = null,
    val h2Opts: H2Opts? = null,
    val xhttpOpts: XhttpOpts? = null,

    // Reality options
    val realityOpts: RealityOpts? = null,

    // Idle session settings
    val idleSessionCheckInterval: Long? = null,
    val idleSessionTimeout: Long? = null,
    val minIdleSession: Long? = null
)
