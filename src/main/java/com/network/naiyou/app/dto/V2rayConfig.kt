package com.network.naiyou.app.dto

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * A V2Ray-style config as stored for a server. Proxy servers keep one [OutboundBean]; CUSTOM
 * servers may keep a whole config. [OutboundBean] is also read as `OutboundConfig.OutboundBean`
 * (KernelConfigRenderer imports this class under that name).
 *
 * Everything is stored as JSON through Gson, so every constructor parameter has a default.
 */
data class V2rayConfig(
    var outbounds: List<OutboundBean>? = null,
) {
    fun toPrettyPrinting(): String =
        GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(this)

    /**
     * One outbound. [protocol] is the lowercase [EConfigType] name. vmess/vless keep their
     * server in settings.vnext, the other protocols in settings.servers.
     */
    data class OutboundBean(
        var protocol: String = "",
        var settings: OutSettingsBean? = null,
        var streamSettings: StreamSettingsBean? = null,
    ) {
        /** Address of the first vnext or server entry; null when absent or blank. */
        val serverAddress: String?
            get() = (settings?.vnext?.firstOrNull()?.address ?: settings?.servers?.firstOrNull()?.address)
                ?.takeIf { it.isNotBlank() }

        /** Port of the first vnext or server entry; null when absent or not positive. */
        val serverPort: Int?
            get() = (settings?.vnext?.firstOrNull()?.port ?: settings?.servers?.firstOrNull()?.port)
                ?.takeIf { it > 0 }

        data class OutSettingsBean(
            var vnext: List<VnextBean>? = null,
            var servers: List<ServersBean>? = null,
        ) {
            data class VnextBean(
                var address: String = "",
                var port: Int = 0,
                var users: List<UsersBean>? = null,
            ) {
                /** A vmess/vless user; alterId null means 0. */
                data class UsersBean(
                    var id: String = "",
                    var alterId: Int? = null,
                    var security: String = "",
                    var encryption: String = "",
                    var flow: String = "",
                )
            }

            /**
             * A server of shadowsocks, trojan, anytls, socks, masque or mieru. The fields after
             * [users] are read only for masque ([masqueMode], [path], [network], [hopPorts],
             * [udp]) and mieru ([transport], [trafficPattern], [udp]); null means not set.
             */
            data class ServersBean(
                var address: String = "",
                var port: Int = 0,
                var password: String? = null,
                var method: String = "",
                var users: List<AccountBean>? = null,
                var udp: Boolean? = null,
                var masqueMode: String? = null,
                var path: String? = null,
                var network: String? = null,
                var hopPorts: String? = null,
                var transport: String? = null,
                var trafficPattern: String? = null,
            ) {
                /** User name and password of a socks, masque or mieru server. */
                data class AccountBean(
                    var user: String = "",
                    var pass: String = "",
                )
            }
        }

        /**
         * Transport ([network]: tcp, ws, h2/http, grpc, xhttp/splithttp, quic) and security
         * ([security]: "", tls, reality). A reality server keeps its TLS fields in
         * [realitySettings] and leaves [tlsSettings] null.
         */
        data class StreamSettingsBean(
            var network: String = "tcp",
            var security: String = "",
            var tlsSettings: TlsSettingsBean? = null,
            var realitySettings: TlsSettingsBean? = null,
            var wsSettings: WsSettingsBean? = null,
            var httpSettings: HttpSettingsBean? = null,
            var grpcSettings: GrpcSettingsBean? = null,
            var xhttpSettings: XhttpSettingsBean? = null,
        ) {
            data class TlsSettingsBean(
                var allowInsecure: Boolean = false,
                var serverName: String = "",
                var alpn: List<String>? = null,
                var fingerprint: String? = null,
                var publicKey: String? = null,
                var shortId: String? = null,
                var echConfigList: String? = null,
            )

            data class WsSettingsBean(
                var path: String = "",
                var headers: HeadersBean? = null,
            ) {
                data class HeadersBean(
                    @SerializedName("Host") var host: String = "",
                )
            }

            data class HttpSettingsBean(
                var host: List<String> = emptyList(),
                var path: String = "",
            )

            data class GrpcSettingsBean(
                var serviceName: String = "",
            )

            /** [extraJson] is the raw `extra` object (xmux, downloadSettings) as JSON text. */
            data class XhttpSettingsBean(
                var path: String = "",
                var host: String = "",
                var mode: String = "",
                var extraJson: String? = null,
            )

            /**
             * Sets the transport [transport] (blank means tcp) with its host, path and mode, and
             * clears the settings of any other transport. For ws, h2/http and xhttp [host] is the
             * Host header (h2/http: a comma-separated list); for grpc [path] is the service name.
             * [seed], [quicSecurity], [headerType] and [quicKey] belong to the kcp/quic/tcp-header
             * options, which no config renderer writes out, so they are not kept.
             *
             * Returns the TLS server name to use: [sni] when not blank, else the first host, else "".
             */
            fun populateTransportSettings(
                transport: String,
                host: String?,
                path: String?,
                seed: String?,
                quicSecurity: String?,
                headerType: String?,
                quicKey: String?,
                mode: String?,
                sni: String?,
            ): String {
                network = transport.ifBlank { "tcp" }
                wsSettings = null
                httpSettings = null
                grpcSettings = null
                xhttpSettings = null
                val hosts = host.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
                when (network) {
                    "ws" -> wsSettings = WsSettingsBean(
                        path = path.orEmpty(),
                        headers = WsSettingsBean.HeadersBean(host = host.orEmpty()),
                    )
                    "h2", "http" -> httpSettings = HttpSettingsBean(host = hosts, path = path.orEmpty())
                    "grpc" -> grpcSettings = GrpcSettingsBean(serviceName = path.orEmpty())
                    "xhttp", "splithttp" -> xhttpSettings = XhttpSettingsBean(
                        path = path.orEmpty(),
                        host = host.orEmpty(),
                        mode = mode.orEmpty(),
                    )
                }
                return sni?.takeIf { it.isNotBlank() } ?: hosts.firstOrNull() ?: ""
            }

            /**
             * Sets the security [streamSecurity] ("" for none, "tls" or "reality"). A blank
             * security clears both TLS blocks. [alpns] is comma-separated; [publicKey] and
             * [shortId] are for reality. [spiderX] is not kept: no config renderer writes it out.
             */
            fun populateTlsSettings(
                streamSecurity: String,
                allowInsecure: Boolean,
                sni: String,
                fingerprint: String?,
                alpns: String?,
                publicKey: String?,
                shortId: String?,
                spiderX: String?,
            ) {
                security = streamSecurity
                if (streamSecurity.isBlank()) {
                    tlsSettings = null
                    realitySettings = null
                    return
                }
                val tls = TlsSettingsBean(
                    allowInsecure = allowInsecure,
                    serverName = sni,
                    alpn = alpns?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() },
                    fingerprint = fingerprint?.takeIf { it.isNotBlank() },
                    publicKey = publicKey?.takeIf { it.isNotBlank() },
                    shortId = shortId,
                )
                if (streamSecurity.equals("reality", ignoreCase = true)) {
                    tlsSettings = null
                    realitySettings = tls
                } else {
                    tlsSettings = tls
                    realitySettings = null
                }
            }
        }
    }
}
