/*
 * Builds a Clash-style JSON configuration for the kernel from the saved server list or, in display
 * mode, only the proxy and group structure. render walks the stored servers and gives each a
 * unique name. It converts each supported profile to a ClashProxy through convert and transport,
 * then resolves proxy groups with PolicyResolver. The DNS, TUN, LAN listener and rule builders
 * read the shared "SETTING" MMKV store and fill one insertion-ordered map, so keys serialize in
 * the order they are set. Gson's dashed naming policy turns ClashProxy field names into keys such
 * as skip-cert-verify.
 */
package com.network.naiyou.bg.kernel.clashrs

import android.content.Context
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.network.naiyou.app.dto.EConfigType
import com.network.naiyou.app.dto.ERoutingMode
import com.network.naiyou.app.dto.V2rayConfig
import com.network.naiyou.app.util.ClashGeoUpdater
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.util.NodeMetaStore
import com.network.naiyou.app.util.PolicyManager
import com.network.naiyou.app.util.Utils
import com.tencent.mmkv.MMKV
import java.io.File

object ClashConfigRenderer {

    /**
     * Per-network options returned by transport. In every branch at most one of ws, grpc, h2 and
     * xhttp is set, and network is the Clash network name, or null when no transport applies.
     */
    private data class Transport(
        val ws: WsOpts?,
        val grpc: GrpcOpts?,
        val h2: H2Opts?,
        val network: String?,
        val xhttp: XhttpOpts? = null,
    )

    /**
     * Output of render. configJson is an empty string in display mode, and guidToName keeps
     * server-list order because render fills it as a LinkedHashMap.
     */
    data class Result(
        val configJson: String,
        val guidToName: Map<String, String>,
        val selectedName: String?,
        val proxies: List<ClashProxy> = emptyList(),
        val groups: List<ClashProxyGroup> = emptyList(),
        val defaultGroup: String = GROUP_DEFAULT,
        val manualGroup: String? = null,
        val displayGroups: List<String> = emptyList(),
        val initiallyCollapsed: Set<String> = emptySet(),
    )

    /**
     * Opened lazily on first use, in multi-process mode, so values written by another process are
     * visible here.
     */
    private val settings: MMKV by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    /**
     * The naming policy maps Kotlin field names like clientFingerprint to client-fingerprint. With
     * HTML escaping off, characters such as <, > and & in paths or headers stay literal in the
     * JSON.
     */
    private val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
        .disableHtmlEscaping()
        .create()

    /**
     * Returns null when the server list is empty, when no profile converts, or when neither the
     * effective nor the built-in policy resolves. With forDisplay set, it skips geo installation
     * and JSON building.
     */
    fun render(context: Context, systemDns: List<String>, forDisplay: Boolean = false): Result? {
        // Runs before the ClashGeoUpdater.ready check further down, and only when a real config is
        // being built.
        if (!forDisplay) ClashGeoUpdater.installFromAssets(context)

        val guids = MmkvManager.decodeServerList()
        if (guids.isEmpty()) return null

        // May be null or may name a server that is skipped below; effSelected covers both cases.
        val selectedGuid = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
            .decodeString("SELECTED_SERVER")

        val proxies = mutableListOf<ClashProxy>()
        val guidToName = linkedMapOf<String, String>()
        // Shared with uniqueName across the whole loop, so repeated remarks get numbered suffixes.
        val usedNames = HashSet<String>()
        var selectedName: String? = null

        for (guid in guids) {
            // Profiles that fail to decode, CUSTOM profiles and profiles without an outbound are
            // dropped here, before any name is claimed.
            val profile = MmkvManager.decodeServerConfig(guid) ?: continue
            if (profile.configType == EConfigType.CUSTOM) continue
            val o = profile.proxyOutbound ?: continue
            // Picks the base name from the remarks, then the server address, then the GUID. For
            // example, blank remarks and a null address give the GUID itself.
            val base = profile.remarks.ifBlank { o.serverAddress ?: "" }.ifBlank { guid }
            val name = uniqueName(base, usedNames)
            val proxy = convert(name, profile.configType, o) ?: continue
            proxies.add(proxy)
            guidToName[guid] = name
            if (guid == selectedGuid) selectedName = name
        }
        if (proxies.isEmpty()) return null
        // Falls back to the first converted proxy when nothing is selected or the selected server
        // was skipped.
        val effSelected = selectedName ?: proxies.first().name

        // When no mode is stored, BYPASS_LAN_MAINLAND applies, which adds both private and
        // mainland rules.
        val routingMode = settings.decodeString("pref_routing_mode") ?: ERoutingMode.BYPASS_LAN_MAINLAND.value
        val preferIpv6 = settings.decodeBool("pref_prefer_ipv6")
        val localhostProxy = settings.decodeBool("pref_proxy_sharing_enabled")
        // 10808 is passed to Utils.parseInt as the fallback port.
        val socksPort = Utils.parseInt(settings.decodeString("pref_socks_port"), 10808)

        // 先解析当前策略,解析不出再回退内置,仍不行则放弃渲染。
        val nodeMetas = NodeMetaStore.all()
        // Nodes follow guidToName order, and each carries the metadata stored under its GUID,
        // which may be null.
        val nodes = guidToName.map { (guid, name) -> PolicyResolver.NodeEntry(name, nodeMetas[guid]) }
        // Tries the effective policy first, then the built-in one. If both fail, render returns
        // null and produces no config.
        val policy = PolicyResolver.resolve(PolicyManager.effective(), nodes)
            ?: PolicyResolver.resolve(PolicyManager.builtin(), nodes)
            ?: return null
        val groups = policy.groups
        val defaultGroup = policy.defaultGroup
        val manualGroup = policy.manualGroup

        // 显示模式:不编译 geo/JSON,只产出结构。
        if (forDisplay) {
            // Display mode returns early, without geo paths, DNS, TUN or rules.
            return Result("", guidToName, effSelected, proxies, groups, defaultGroup, manualGroup,
                policy.displayGroups, policy.initiallyCollapsed)
        }

        val geoReady = ClashGeoUpdater.ready(context)
        val geoDir = ClashGeoUpdater.dir(context)

        val cfg = linkedMapOf<String, Any?>()
        // Rule mode makes the rules list below decide where each connection goes.
        cfg["mode"] = "rule"
        // The mixed inbound reuses the SOCKS port preference, so HTTP and SOCKS share one port.
        cfg["mixed-port"] = socksPort
        cfg["allow-lan"] = localhostProxy
        // A listeners key is written only when LAN sharing yields a valid listener.
        buildLanShareListener(socksPort)?.let { cfg["listeners"] = listOf(it) }
        cfg["log-level"] = clashLogLevel()
        cfg["log-mask-ip"] = true
        cfg["ipv6"] = preferIpv6
        cfg["profile"] = linkedMapOf<String, Any?>("store-fake-ip" to true)
        // Geo file paths are set only when the geo data is ready. buildRules also drops the
        // GEOSITE and GEOIP rules in that case.
        if (geoReady) {
            cfg["geosite"] = File(geoDir, "geosite.dat").absolutePath
            cfg["mmdb"] = File(geoDir, "Country.mmdb").absolutePath
        }
        cfg["dns"] = buildDns(systemDns, preferIpv6)
        cfg["tun"] = buildTun()
        cfg["proxies"] = proxies
        cfg["proxy-groups"] = groups
        // The policy's default group becomes the target for user proxy domains, the geo proxy
        // rules and the final MATCH.
        cfg["rules"] = buildRules(routingMode, geoReady, defaultGroup)

        return Result(gson.toJson(cfg), guidToName, effSelected, proxies, groups,
            defaultGroup, manualGroup, policy.displayGroups, policy.initiallyCollapsed)
    }

    /**
     * Returns null when the address or port is missing, when a type's required user or server
     * entry is absent, or for CUSTOM.
     */
    private fun convert(name: String, type: EConfigType, o: V2rayConfig.OutboundBean): ClashProxy? {
        val server = o.serverAddress ?: return null
        val port = o.serverPort ?: return null
        val ss = o.streamSettings
        // tlsSettings wins over realitySettings when both exist, so the REALITY public key and
        // shortId are read from whichever object is non-null.
        val tls = ss?.tlsSettings ?: ss?.realitySettings
        // tls and reality are matched case-insensitively, while xtls needs an exact lowercase
        // match.
        val isReality = ss?.security.equals("reality", true)
        val tlsEnabled = ss?.security.equals("tls", true) || isReality || ss?.security == "xtls"
        // Blank or empty values become null. Gson skips nulls by default, so those keys disappear
        // from the output.
        val sni = tls?.serverName?.takeIf { it.isNotBlank() }
        val skipCert = tls?.allowInsecure == true
        val alpn = tls?.alpn?.takeIf { it.isNotEmpty() }
        val fp = tls?.fingerprint?.takeIf { it.isNotBlank() }

        val rsPublicKey = tls?.publicKey
        // ECH is taken only from tlsSettings and never for REALITY.
        val echOpts = if (!isReality) ss?.tlsSettings?.echConfigList
            ?.let { EchOpts(config = it) } else null
        val (ws, grpc, h2, network, xhttp) = transport(ss)
        // REALITY options need a non-blank public key. shortId defaults to an empty string, and
        // the third argument is true only on the xhttp network.
        val realityOpts = if (isReality && !rsPublicKey.isNullOrBlank())
            RealityOpts(rsPublicKey, tls?.shortId ?: "", if (network == "xhttp") true else null) else null

        return when (type) {
            EConfigType.VMESS -> {
                // An empty cipher becomes auto and a missing alterId becomes 0. skip-cert-verify
                // and ECH are sent only when TLS is on.
                val u = o.settings?.vnext?.getOrNull(0)?.users?.getOrNull(0) ?: return null
                ClashProxy(
                    name = name, type = "vmess", server = server, port = port, udp = true,
                    cipher = u.security.takeIf { it.isNotBlank() } ?: "auto",
                    uuid = u.id, alterId = u.alterId ?: 0,
                    tls = tlsEnabled, servername = sni,
                    skipCertVerify = if (tlsEnabled) skipCert else null,
                    clientFingerprint = fp,
                    network = network, wsOpts = ws, grpcOpts = grpc, h2Opts = h2,
                    echOpts = if (tlsEnabled) echOpts else null,
                )
            }
            // Only VLESS carries xhttp and REALITY options; a blank flow is omitted.
            EConfigType.VLESS -> {
                val u = o.settings?.vnext?.getOrNull(0)?.users?.getOrNull(0) ?: return null
                ClashProxy(
                    name = name, type = "vless", server = server, port = port, udp = true,
                    uuid = u.id,
                    flow = u.flow.takeIf { it.isNotBlank() },
                    tls = tlsEnabled, servername = sni,
                    skipCertVerify = if (tlsEnabled) skipCert else null,
                    clientFingerprint = fp,
                    network = network, wsOpts = ws, grpcOpts = grpc, h2Opts = h2, xhttpOpts = xhttp,
                    realityOpts = realityOpts,
                    echOpts = if (tlsEnabled) echOpts else null,
                )
            }
            EConfigType.SHADOWSOCKS -> {
                // Uses the first server entry's method and password as they are.
                val s = o.settings?.servers?.getOrNull(0) ?: return null
                ClashProxy(name = name, type = "ss", server = server, port = port, udp = true,
                    cipher = s.method, password = s.password)
            }
            EConfigType.TROJAN -> {
                // Unlike VMESS and VLESS, skip-cert-verify and ECH are passed without checking
                // tlsEnabled, and the SNI goes in sni rather than servername.
                val pw = o.settings?.servers?.getOrNull(0)?.password ?: return null
                ClashProxy(
                    name = name, type = "trojan", server = server, port = port, udp = true, password = pw,
                    sni = sni, skipCertVerify = skipCert,
                    alpn = alpn, clientFingerprint = fp,
                    network = network, wsOpts = ws, grpcOpts = grpc,
                    echOpts = echOpts,
                )
            }
            EConfigType.ANYTLS -> {
                val pw = o.settings?.servers?.getOrNull(0)?.password ?: return null
                ClashProxy(
                    name = name, type = "anytls", server = server, port = port, udp = true, password = pw,
                    sni = sni,
                    skipCertVerify = skipCert,
                    alpn = alpn, clientFingerprint = fp,
                    echOpts = echOpts,
                )
            }
            EConfigType.SOCKS -> {
                // Credentials are optional here; a missing user or blank fields simply leave
                // username and password out.
                val u = o.settings?.servers?.getOrNull(0)?.users?.getOrNull(0)
                ClashProxy(name = name, type = "socks5", server = server, port = port, udp = true,
                    username = u?.user?.takeIf { it.isNotBlank() },
                    password = u?.pass?.takeIf { it.isNotBlank() })
            }
            EConfigType.MASQUE -> {
                // The private key comes from the first server's path field, and the mtu value from
                // hopPorts, which is used only when that server's network is not h2.
                val u = o.settings?.servers?.getOrNull(0)?.users?.getOrNull(0) ?: return null
                ClashProxy(
                    name = name, type = "masque", server = server, port = port, udp = true,
                    password = u.pass, username = u.user,
                    privateKey = o.settings?.servers?.getOrNull(0)?.path,
                    network = o.settings?.servers?.getOrNull(0)?.network,
                    mtu = o.settings?.servers?.getOrNull(0)?.takeIf { it.network != "h2" }?.hopPorts,
                    sni = sni,
                    skipCertVerify = skipCert,
                    echOpts = echOpts,
                )
            }
            // mieru: 单帐号;用户/密码在 servers[0].users[0],transport/trafficPattern 在 servers[0]。
            EConfigType.MIERU -> {
                // UDP is enabled only when the server sets it explicitly to true, and the
                // transport defaults to TCP.
                val s = o.settings?.servers?.getOrNull(0) ?: return null
                val u = s.users?.getOrNull(0) ?: return null
                ClashProxy(
                    name = name, type = "mieru", server = server, port = port,
                    udp = s.udp == true,
                    username = u.user,
                    password = u.pass,
                    transport = s.transport ?: "TCP",
                    trafficPattern = s.trafficPattern,
                )
            }
            EConfigType.CUSTOM -> null
        }
    }

    /**
     * Null stream settings or an unknown network give an all-null Transport. "http" is emitted as
     * h2 and "splithttp" as xhttp.
     */
    private fun transport(ss: V2rayConfig.OutboundBean.StreamSettingsBean?): Transport {
        if (ss == null) return Transport(null, null, null, null)

        return when (ss.network) {
            "ws" -> Transport(
                ws = WsOpts(
                    path = ss.wsSettings?.path?.takeIf { it.isNotBlank() },
                    headers = ss.wsSettings?.headers?.host?.takeIf { it.isNotBlank() }
                        ?.let { mapOf("Host" to it) },
                ),
                grpc = null,
                h2 = null,
                network = "ws",
            )
            "grpc" -> Transport(
                ws = null,
                grpc = GrpcOpts(serviceName = ss.grpcSettings?.serviceName),
                h2 = null,
                network = "grpc",
            )
            "h2", "http" -> Transport(
                ws = null,
                grpc = null,
                h2 = H2Opts(
                    host = ss.httpSettings?.host?.takeIf { it.isNotEmpty() },
                    path = ss.httpSettings?.path?.takeIf { it.isNotBlank() },
                ),
                network = "h2",
            )
            "xhttp", "splithttp" -> {
                val xs = ss.xhttpSettings
                // An empty mode becomes auto.
                val mode = xs?.mode?.takeIf { it.isNotBlank() } ?: "auto"
                // The reuse and download options come from the parsed extra JSON.
                val parsed = XhttpExtraParser.parse(xs?.extraJson)
                Transport(
                    ws = null,
                    grpc = null,
                    h2 = null,
                    xhttp = XhttpOpts(
                        path = xs?.path?.takeIf { it.isNotBlank() },
                        host = xs?.host?.takeIf { it.isNotBlank() },
                        mode = mode,
                        reuse = parsed.reuse,
                        downloadSettings = if (mode != "stream-one") parsed.download else null,
                    ),
                    network = "xhttp",
                )
            }
            else -> Transport(null, null, null, null)
        }
    }

    private fun buildDns(systemDns: List<String>, preferIpv6: Boolean): LinkedHashMap<String, Any?> {
        // Two fixed resolvers are used when the caller passes no system DNS. The same list also
        // serves as default-nameserver.
        val servers = systemDns.ifEmpty { listOf("223.5.5.5", "114.114.114.114") }
        val dns = linkedMapOf<String, Any?>(
            "enable" to true,
            "ipv6" to preferIpv6,
            "enhanced-mode" to "fake-ip",
            "fake-ip-range" to KernelDebugConfig.fakeIpRange,
            "fake-ip-filter" to listOf("*.lan", "localhost.ptlogin2.qq.com"),
            "default-nameserver" to servers,
        )
        // DoH 调试开关:开=国内直连 DoH + 代理 DoH 兜底 + 代理域名 DoH 解析;关=经典纯系统 UDP。
        if (KernelDebugConfig.dohDns) {
            // DoH branch: domestic DoH for ordinary lookups, TLS resolvers as fallback, and DoH
            // for resolving proxy server names.
            dns["nameserver"] = listOf("https://doh.pub/dns-query", "https://dns.alidns.com/dns-query")
            dns["fallback"] = listOf("tls://8.8.4.4", "tls://1.1.1.1")
            dns["proxy-server-nameserver"] = listOf("https://doh.pub/dns-query")
            // nameserver-policy:让 geosite:cn 走国内 DoH
            dns["nameserver-policy"] = linkedMapOf("geosite:cn" to "https://doh.pub/dns-query")
            // geoip CN 兜底:国内 DoH 解析出非国内 IP → 改用 fallback 重解
            dns["fallback-filter"] = linkedMapOf(
                "geoip" to true,
                "geoip-code" to "CN",
                "ipcidr" to listOf("240.0.0.0/4"),
                "domain" to listOf("+.google.com", "+.facebook.com", "+.youtube.com"),
            )
        } else {
            // Without DoH, ordinary lookups use the same plain resolvers.
            dns["nameserver"] = servers
        }
        return dns
    }

    private fun buildTun(): LinkedHashMap<String, Any?> {
        // Automatic routing and interface detection are off, and the stack comes from the debug
        // config.
        val tun = linkedMapOf<String, Any?>(
            "stack" to KernelDebugConfig.stack,
            "auto-route" to false,
            "auto-detect-interface" to false,
            "mtu" to 9000,
        )
        // DNS hijacking on port 53 is added only when the debug flag enables it.
        if (KernelDebugConfig.dnsHijack) {
            tun["dns-hijack"] = listOf("any:53")
        }
        return tun
    }

    /**
     * Returns null when sharing is off, when the port falls outside 1024..65535, or when it equals
     * the SOCKS port. For example, a stored port of 10808 with SOCKS on 10808 gives no listener.
     */
    private fun buildLanShareListener(socksPort: Int): LinkedHashMap<String, Any?>? {
        if (!settings.decodeBool("pref_lan_share_enabled")) return null
        val port = Utils.parseInt(settings.decodeString("pref_lan_share_port"), 27890)
        if (port !in 1024..65535 || port == socksPort) return null

        return linkedMapOf<String, Any?>(
            "name" to "lan-share",
            "type" to "mixed",
            "listen" to "0.0.0.0",
            "port" to port,
            "udp" to true,
        ).also { listener ->
            val user = settings.decodeString("pref_lan_share_user").orEmpty()
            val pass = settings.decodeString("pref_lan_share_pass").orEmpty()
            val auth = settings.decodeBool("pref_lan_share_auth")
            // Authentication is added only when it is enabled and both user and password are
            // non-empty; otherwise the listener is open.
            if (auth && user.isNotEmpty() && pass.isNotEmpty()) {
                listener["users"] = listOf(linkedMapOf("username" to user, "password" to pass))
            }
        }
    }

    /**
     * Rule order matters because Clash takes the first match. User block, direct and proxy domains
     * come first, then private and geo rules, and a catch-all MATCH comes last.
     */
    private fun buildRules(routingMode: String, geoReady: Boolean, proxyTarget: String): List<String> {
        val rules = mutableListOf<String>()
        userRule(settings.decodeString("pref_v2ray_routing_blocked"), "REJECT", rules)
        userRule(settings.decodeString("pref_v2ray_routing_direct"), "DIRECT", rules)
        userRule(settings.decodeString("pref_v2ray_routing_agent"), proxyTarget, rules)
        // Without geo data, both mainland modes add no geo rules.
        val geo = if (geoReady) mainlandRules(proxyTarget) else emptyList()
        when (routingMode) {
            ERoutingMode.BYPASS_LAN.value -> rules.addAll(privateRules())
            ERoutingMode.BYPASS_MAINLAND.value -> rules.addAll(geo)
            ERoutingMode.BYPASS_LAN_MAINLAND.value -> { rules.addAll(privateRules()); rules.addAll(geo) }
            // Global direct adds nothing here. An unknown mode also adds nothing, but its MATCH
            // still goes to the proxy group.
            ERoutingMode.GLOBAL_DIRECT.value -> {}
        }
        // For example, GLOBAL_DIRECT gives MATCH,DIRECT, and every other mode gives MATCH followed
        // by the default group name.
        rules.add("MATCH,${if (routingMode == ERoutingMode.GLOBAL_DIRECT.value) "DIRECT" else proxyTarget}")
        return rules
    }

    /**
     * no-resolve keeps these IP rules from triggering DNS lookups for domain requests.
     */
    private fun privateRules() = listOf(
        "IP-CIDR,127.0.0.0/8,DIRECT,no-resolve",
        "IP-CIDR,10.0.0.0/8,DIRECT,no-resolve",
        "IP-CIDR,172.16.0.0/12,DIRECT,no-resolve",
        "IP-CIDR,192.168.0.0/16,DIRECT,no-resolve",
    )

    /**
     * steam@cn must come before steam, and geolocation-!cn before cn, so the narrower set matches
     * first.
     */
    private fun mainlandRules(proxy: String) = listOf(
        "GEOSITE,github,$proxy",
        "GEOSITE,netflix,$proxy",
        "GEOSITE,telegram,$proxy",
        "GEOSITE,youtube,$proxy",
        "GEOSITE,google,$proxy",
        "GEOSITE,google-cn,$proxy",
        "GEOSITE,apple,$proxy",
        "GEOSITE,apple-cn,$proxy",
        "GEOSITE,onedrive,$proxy",
        "GEOSITE,microsoft,$proxy",
        "GEOSITE,steam@cn,DIRECT",
        "GEOSITE,steam,$proxy",
        "GEOIP,telegram,$proxy",
        "GEOIP,netflix,$proxy",
        "GEOSITE,geolocation-!cn,$proxy",
        "GEOSITE,cn,DIRECT",
        "GEOIP,CN,DIRECT",
    )

    /**
     * Splits a comma list into DOMAIN-SUFFIX rules. For example, " a.com, ,b.com" yields two rules
     * for a.com and b.com.
     */
    private fun userRule(raw: String?, target: String, out: MutableList<String>) {
        raw?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.forEach { out.add("DOMAIN-SUFFIX,$it,$target") }
    }

    /**
     * trace is folded into debug and none into silent; null or unknown values give error.
     */
    private fun clashLogLevel(): String = when (settings.decodeString("pref_core_loglevel")) {
        "debug", "trace" -> "debug"
        "info" -> "info"
        "warning" -> "warning"
        "error" -> "error"
        "none" -> "silent"
        else -> "error"
    }

    /**
     * Returns the base name if it is free, otherwise the first free numbered variant. For example,
     * a third "HK" becomes "HK (3)" after "HK" and "HK (2)" are taken.
     */
    private fun uniqueName(base: String, used: HashSet<String>): String {
        if (used.add(base)) return base
        var i = 2
        while (!used.add("$base ($i)")) i++
        return "$base ($i)"
    }

    /**
     * Default value of Result.defaultGroup.
     */
    const val GROUP_DEFAULT = "默认"
    const val GROUP_MANUAL = "手动"
}
