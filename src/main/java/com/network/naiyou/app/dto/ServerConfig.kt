package com.network.naiyou.app.dto

/**
 * A stored server. Proxy servers keep a single outbound in [outboundBean]; CUSTOM servers keep a
 * whole config in [fullConfig]. Stored as JSON through Gson, so every field has a default.
 */
data class ServerConfig(
    var configType: EConfigType = EConfigType.CUSTOM,
    var remarks: String = "",
    var outboundBean: V2rayConfig.OutboundBean? = null,
    var fullConfig: V2rayConfig? = null,
) {
    /** The outbound that carries the proxy: the server's own, else the first of the full config. */
    val proxyOutbound: V2rayConfig.OutboundBean?
        get() = outboundBean ?: fullConfig?.outbounds?.firstOrNull()

    companion object {
        /**
         * A blank server of the given type: vmess/vless get one vnext with one user, the other
         * proxy types one server entry (masque and mieru also one account), every proxy type a
         * plain tcp stream. CUSTOM gets no outbound.
         */
        fun create(configType: EConfigType): ServerConfig {
            val outbound = when (configType) {
                EConfigType.CUSTOM -> null
                EConfigType.VMESS, EConfigType.VLESS -> V2rayConfig.OutboundBean(
                    protocol = configType.name.lowercase(),
                    settings = V2rayConfig.OutboundBean.OutSettingsBean(
                        vnext = listOf(
                            V2rayConfig.OutboundBean.OutSettingsBean.VnextBean(
                                users = listOf(
                                    V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean(
                                        security = if (configType == EConfigType.VMESS) "auto" else "",
                                        encryption = if (configType == EConfigType.VLESS) "none" else "",
                                    )
                                )
                            )
                        )
                    ),
                    streamSettings = V2rayConfig.OutboundBean.StreamSettingsBean(),
                )
                else -> V2rayConfig.OutboundBean(
                    protocol = configType.name.lowercase(),
                    settings = V2rayConfig.OutboundBean.OutSettingsBean(
                        servers = listOf(
                            V2rayConfig.OutboundBean.OutSettingsBean.ServersBean(
                                users = if (configType == EConfigType.MASQUE || configType == EConfigType.MIERU) {
                                    listOf(V2rayConfig.OutboundBean.OutSettingsBean.ServersBean.AccountBean())
                                } else null
                            )
                        )
                    ),
                    streamSettings = V2rayConfig.OutboundBean.StreamSettingsBean(),
                )
            }
            return ServerConfig(configType = configType, outboundBean = outbound)
        }
    }
}
