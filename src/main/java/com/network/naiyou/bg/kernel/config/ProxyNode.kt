/*
 * Describes one proxy node as a flat record that Gson can fill from configuration data. Only name
 * and type are declared non-null. Every other setting is nullable and defaults to null, with
 * nested option objects grouped by transport or security layer.
 */
package com.network.naiyou.bg.kernel.config

import com.google.gson.annotations.SerializedName

/**
 * The two SerializedName annotations bind serverName to the key servername and alterId to alterId.
 * serverName is a separate field from sni, and ports is a string separate from the numeric port;
 * nothing here merges them.
 */
data class ProxyNode(
    val name: String,
    val type: String,
    val server: String? = null,
    val port: Int? = null,
    val udp: Boolean? = null,
    val password: String? = null,
    val cipher: String? = null,
    val uuid: String? = null,
    @SerializedName("alterId") val alterId: Int? = null,
    val flow: String? = null,
    val username: String? = null,
    val masqueMode: String? = null,
    val path: String? = null,
    val echOpts: EchOpts? = null,
    val ports: String? = null,
    val transport: String? = null,
    val trafficPattern: String? = null,
    val tls: Boolean? = null,
    val sni: String? = null,
    @SerializedName("servername") val serverName: String? = null,
    val skipCertVerify: Boolean? = null,
    val alpn: List<String>? = null,
    val clientFingerprint: String? = null,
    val network: String? = null,
    val wsOpts: WsOpts? = null,
    val grpcOpts: GrpcOpts? = null,
    val h2Opts: H2Opts? = null,
    val xhttpOpts: XhttpOpts? = null,
    val realityOpts: RealityOpts? = null,
    val idleSessionCheckInterval: Long? = null,
    val idleSessionTimeout: Long? = null,
    val minIdleSession: Long? = null,
    val underlyingProxy: String? = null,
    val localParameters: Map<String, String>? = null
)
