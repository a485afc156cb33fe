/*
 * Probes direct UDP reachability by sending STUN binding requests to the entries in stunServers,
 * resolving each host with directResolve. Up to two replies from distinct server IPs are
 * collected. The NAT type is classified by comparing their mapped addresses with each other and
 * with the device's own addresses. Every resolve failure, missing reply and mapping is added to
 * the lines returned with the result.
 */
package com.network.naiyou.app.util

import android.content.Context

import com.network.naiyou.app.util.EnvironmentCheck.Level
import com.network.naiyou.app.util.EnvironmentCheck.Result
import com.network.naiyou.app.util.EnvironmentCheck.fmt
import com.network.naiyou.app.util.EnvironmentCheck.localAddresses
import com.network.naiyou.app.util.EnvironmentCheck.netType
import com.network.naiyou.app.util.EnvironmentCheck.stunBinding
import com.network.naiyou.app.util.EnvironmentCheck.stunServers
import com.network.naiyou.app.util.EnvironmentCheck.switchNetworkHint
import com.network.naiyou.app.util.EnvironmentCheck.title

import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** UDP / STUN：直连向多个独立 STUN 服务器探测，判定 UDP 连通性与 NAT 类型。 */
internal suspend fun checkUdp(context: Context): Result = withContext(Dispatchers.IO) {
    val net = netType(context)
    val lines = mutableListOf("当前网络：${net.label}")
    val results = ArrayList<Triple<String, InetAddress, InetSocketAddress>>()
    // All probes share one socket, so every mapping comes from the same local port, which the
    // cone/symmetric comparison relies on.
    DatagramSocket().use { sock ->
        for ((host, port) in stunServers) {
            // Two replies are enough to compare mappings, so probing stops there.
            if (results.size >= 2) break
            val ip = directResolve(host)
            if (ip == null) { lines += "$host：域名解析失败"; continue }
            // Skips a host whose IP was already probed, because the comparison needs two different
            // destinations.
            if (results.any { it.second == ip }) continue
            val mapped = stunBinding(sock, InetSocketAddress(ip, port))
            if (mapped != null) {
                lines += "$host (${ip.hostAddress}:$port)：映射地址 ${fmt(mapped)}"
                results += Triple(host, ip, mapped)
            } else {
                lines += "$host (${ip.hostAddress}:$port)：无回应"
            }
        }
    }
    val t = title("udp")
    // Also covers the case where every lookup failed.
    if (results.isEmpty()) {
        return@withContext Result(
            "udp", t, Level.FAIL,
            "直连 UDP 不通：STUN 服务器都没有回应，当前网络（${net.label}）拦截了 UDP，" +
                "MASQUE、Hysteria2、TUIC 等走 UDP 的节点 将无法使用。${switchNetworkHint(net)}",
            lines,
        )
    }
    val first = results[0].third
    val locals = localAddresses()
    when {
        first.address in locals -> Result("udp", t, Level.OK, "UDP 可用 · 无 NAT（本机就是公网 IP ${first.address.hostAddress}）", lines)
        results.size == 1 -> Result("udp", t, Level.OK, "UDP 可用 · 公网地址 ${fmt(first)}（只有一台服务器回应，NAT 类型未知）", lines)
        results[1].third == first -> Result("udp", t, Level.OK, "UDP 可用 · 锥形 NAT（映射与目标无关）· ${fmt(first)}", lines)
        else -> Result("udp", t, Level.INFO, "UDP 可用 · 对称型 NAT（不同目标映射到不同端口）· ${fmt(first)}。节点一般能用，个别 P2P / 游戏 / 语音应用可能受影响。", lines)
    }
}
