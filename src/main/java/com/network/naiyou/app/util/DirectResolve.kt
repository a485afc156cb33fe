/*
 * Sends a DNS query over UDP to a fixed server and keeps the first A record that isFakeIp rejects.
 * Any exception or empty answer falls back to systemResolve's first address, and null results only
 * if both fail.
 */
package com.network.naiyou.app.util

import com.network.naiyou.app.util.EnvironmentCheck.buildQuery
import com.network.naiyou.app.util.EnvironmentCheck.isFakeIp
import com.network.naiyou.app.util.EnvironmentCheck.parseA
import com.network.naiyou.app.util.EnvironmentCheck.systemResolve
import com.network.naiyou.app.util.EnvironmentCheck.udpExchange

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 直连域名解析：先向公共 DNS 查询并跳过 fake-ip 地址，失败再退回系统解析。 */
internal suspend fun directResolve(host: String): InetAddress? = withContext(Dispatchers.IO) {
    val ip = try {
        val q = buildQuery(host)
        val resp = udpExchange("223.5.5.5", q)
        parseA(resp, q).firstOrNull { !it.isFakeIp() }
    } catch (e: Exception) {
        null
    }
    if (ip != null) return@withContext ip
    systemResolve(host)?.firstOrNull()
}
