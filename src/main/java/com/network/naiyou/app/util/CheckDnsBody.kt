/*
 * Detects DNS interception by resolving the node host and a fixed control domain through the
 * system resolver, and concurrently through every entry of EnvironmentCheck.resolvers via
 * queryResolver. Each resolver's answers become report lines and raise flags. A priority-ordered
 * when then picks one verdict, and dnsResult wraps the lines, level and summary into a Result
 * tagged "dns".
 */
package com.network.naiyou.app.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * DNS 劫持检测：
 * 对节点域名 + baidu.com，分别查「系统 DNS」「直连公共 DNS（UDP/TCP/DoT/DoH）」。
 * 判据：返回 fake-ip（198.18.x）或内网地址。
 */
internal suspend fun CoroutineScope.checkDnsBody(nodeHost: String?): EnvironmentCheck.Result {
    // A blank or IP-literal node host is skipped, so hosts holds one or two names with the control
    // domain always last; each resolver's answers are zipped against this list in the same order.
    val hosts = buildList {
        if (!nodeHost.isNullOrBlank() && !EnvironmentCheck.isIpLiteral(nodeHost)) add(nodeHost)
        add("www.baidu.com")
    }
    val lines = ArrayList<String>()

    // ---- 系统 DNS ----
    var sysFakeIp = false
    var sysPrivate = false
    var sysFail = false
    val sysParts = hosts.map { h ->
        val a = EnvironmentCheck.systemResolve(h)
        if (a == null) sysFail = true
        if (a != null && a.any { EnvironmentCheck.isFakeIp(it) }) sysFakeIp = true
        // Addresses that are fake-ip are excluded from the private check, so a fake private
        // address only raises sysFakeIp.
        if (a != null && a.any { !EnvironmentCheck.isFakeIp(it) && EnvironmentCheck.isPrivate(it) }) sysPrivate = true
        "$h → ${EnvironmentCheck.join(a)}"
    }
    lines.add("系统 DNS：${sysParts.joinToString("；")}")

    // ---- 直连公共 DNS ----
    val fastResults = EnvironmentCheck.resolvers
        .map { r -> async(Dispatchers.IO) { r to queryResolver(r, hosts) } }
        .awaitAll()

    val worksKinds = HashSet<String>()
    val hostile = ArrayList<String>()
    for ((r, a) in fastResults) {
        // A resolver kind counts as working if any one host got addresses; one successful UDP
        // answer is enough to mark UDP usable.
        val hasIp = a.any { it.ips != null }
        if (hasIp) worksKinds.add(r.kind)
        // Unlike the system check, a fake-ip and a private address both make a resolver hostile
        // here.
        val bad = a.any { x -> x.ips?.any { EnvironmentCheck.isFakeIp(it) || EnvironmentCheck.isPrivate(it) } == true }
        if (bad) hostile.add(r.label)
        // Latency is this resolver's fastest successful answer; the -1 fallback is never printed
        // because the no-IP branch omits timing.
        val ms = a.filter { it.ips != null }.minOfOrNull { it.ms } ?: -1L
        lines.add(
            if (hasIp) "${r.label}（${ms} ms）："
                .plus(hosts.zip(a).joinToString("；") { p -> formatDnsPair(p) })
            else "${r.label}：${a.first().error}",
        )
    }

    // Arms are ordered by severity: a system fake-ip beats hostile public resolvers, then a system
    // private hijack, then system failure, and only then reachability of transports.
    return when {
        sysFakeIp -> dnsResult(
            lines,
            EnvironmentCheck.Level.FAIL,
            "系统 DNS 返回 fake-ip 假地址（198.18.x.x）：本机或路由器上有其他代理在接管 DNS。MASQUE、Hysteria2、TUIC 等走 UDP 的节点很可能连不上。",
        )
        hostile.isNotEmpty() -> dnsResult(
            lines,
            EnvironmentCheck.Level.FAIL,
            "DNS 查询被劫持：直连 ${hostile.joinToString("、")} 也返回了假地址或内网地址，说明路由器或网关在拦截 DNS（如软路由的 fake-ip）。MASQUE、Hysteria2、TUIC 等走 UDP 的节点很可能连不上。",
        )
        sysPrivate -> dnsResult(
            lines,
            EnvironmentCheck.Level.FAIL,
            "系统 DNS 被劫持到内网地址，可能是路由器、公司网络或其他软件劫持了 DNS。",
        )
        sysFail -> dnsResult(
            lines,
            EnvironmentCheck.Level.FAIL,
            "系统 DNS 解析失败，请检查网络，或关闭系统设置里的「私人 DNS」后再试。",
        )
        !worksKinds.contains("UDP") && worksKinds.contains("TCP") -> dnsResult(
            lines,
            EnvironmentCheck.Level.WARN,
            "UDP 53 不通但 TCP 53 正常，当前网络限制了 UDP。MASQUE、Hysteria2、TUIC 等走 UDP 的节点很可能连不上。",
        )
        !worksKinds.contains("UDP") && !worksKinds.contains("TCP") -> dnsResult(
            lines,
            EnvironmentCheck.Level.WARN,
            "直连公共 DNS（UDP / TCP 53）全部不通，只能用系统 DNS。MASQUE、Hysteria2、TUIC 等走 UDP 的节点很可能连不上。",
        )
        // This arm is reached only when UDP worked, because both no-UDP cases were matched above.
        !worksKinds.contains("DoT") && !worksKinds.contains("DoH") -> dnsResult(
            lines,
            EnvironmentCheck.Level.INFO,
            "系统 DNS 与 UDP / TCP 53 正常；加密 DNS（DoT / DoH）直连不通，可能被网络拦截，不影响一般使用。",
        )
        else -> run {
            // Kinds come from the resolver list, so missing names only transports that are
            // configured and failed; with DoT working and every DoH resolver failing, the summary
            // lists DoH.
            val kinds = EnvironmentCheck.resolvers.map { it.kind }.distinct()
            val missing = kinds.filter { it !in worksKinds }
            dnsResult(
                lines,
                EnvironmentCheck.Level.OK,
                if (missing.isEmpty()) "正常：系统 DNS、UDP / TCP 53、DoT、DoH 都可用，未发现劫持。"
                else "正常，未发现劫持（${missing.joinToString("、")} 不可用）。",
            )
        }
    }
}

/**
 * Shared builder, so every verdict carries the same id and title.
 */
private fun dnsResult(lines: List<String>, level: EnvironmentCheck.Level, summary: String) =
    EnvironmentCheck.Result("dns", EnvironmentCheck.title("dns"), level, summary, lines)
