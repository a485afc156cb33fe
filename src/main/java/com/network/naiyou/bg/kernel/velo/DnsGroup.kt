package com.network.naiyou.bg.kernel.velo

/** DNS 分组（名称/服务器/出站）。 */
data class DnsGroup(
    val name: String,
    val servers: String,
    val outbound: String? = "",
)
