/*
 * Turns a stored server entry into a sing-box JSON config string, or returns a stored custom
 * config unchanged. A public entry point loads the server, converts its parsed proxy outbound into
 * an ordered map with convertOutbound and applyStreamSettings, and passes it to buildConfig.
 * buildConfig then adds the DNS, inbound and route sections, each built from keys in the shared
 * SETTING storage. The tag constants tie these sections together: DNS servers, route rules and
 * outbounds refer to each other only by tag. ensureRuleSets runs before buildConfig, because the
 * route section only points at local rule-set files when that directory was returned non-empty.
 */
package com.network.naiyou.app.util

import android.content.Context
import android.net.VpnService
import android.util.Log
import com.google.gson.GsonBuilder
import com.network.naiyou.app.dto.EConfigType
import com.network.naiyou.app.dto.ERoutingMode
import com.network.naiyou.app.dto.V2rayConfig
import com.tencent.mmkv.MMKV
import java.io.File

/**
 * Builds a sing-box config.json from the stored server configuration:
 * per-protocol outbounds (VMess/VLESS/Trojan/AnyTLS/Shadowsocks/SOCKS), TLS / REALITY /
 * WebSocket / gRPC / HTTP / QUIC transports, rule-based DNS splitting (local vs remote),
 * routing modes and local (SRS) or fallback (remote) rule sets.
 */
object SingBoxConfigUtil {
    private const val TAG = "SingBoxConfigUtil"

    /**
     * Tags that must match across sections: route rules name TAG_PROXY and TAG_DIRECT as
     * outbounds, and DNS rules name the two DNS tags as servers, so renaming one means changing
     * every reference.
     */
    private const val TAG_PROXY = "proxy"
    private const val TAG_DIRECT = "direct"
    private const val TAG_DNS_REMOTE = "dns-remote"
    private const val TAG_DNS_DIRECT = "dns-direct"

    // Remote rule-set (SRS) fallbacks.
    private const val RULESET_GEOSITE_CN =
        "https://raw.githubusercontent.com/SagerNet/sing-geosite/rule-set/geosite-cn.srs"
    private const val RULESET_GEOIP_CN =
        "https://raw.githubusercontent.com/SagerNet/sing-geoip/rule-set/geoip-cn.srs"
    /**
     * These serve as rule-set tags, as file-name stems under the local srs directory, and as asset
     * names, so all three must stay in step.
     */
    private const val GEOSITE_CN = "geosite-cn"
    private const val GEOIP_CN = "geoip-cn"

    /**
     * Both stores are opened lazily in MMKV multi-process mode, so this object can read settings
     * written by another process of the app.
     */
    private val serverRawStorage by lazy { MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    private val gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    /**
     * Maps a stored routing mode to a Clash API mode name; every mode other than the two global
     * ones, including the bypass modes, becomes "Rule", matching the clash_mode rules that
     * buildRoute emits.
     */
    fun clashModeOf(routingMode: String): String = when (routingMode) {
        ERoutingMode.GLOBAL_PROXY.value -> "Global"
        ERoutingMode.GLOBAL_DIRECT.value -> "Direct"
        else -> "Rule"
    }

    /**
     * On failure, both entry points return status false with an empty content string, never a
     * partial config.
     */
    data class Result(var status: Boolean, var content: String)

    /** Build the full runtime config for a server in the main list. */
    fun getSingBoxConfig(context: Context, guid: String): Result {
        /**
         * Any exception during building is caught and reported as a failed Result rather than
         * thrown to the caller.
         */
        try {
            val config = MmkvManager.decodeServerConfig(guid) ?: return Result(false, "")
            // Custom entries skip conversion entirely: the raw stored text is preferred, and the
            // parsed fullConfig pretty-printed is used only when no raw text exists.
            if (config.configType == EConfigType.CUSTOM) {
                val content = serverRawStorage?.decodeString(guid)
                    ?: config.fullConfig?.toPrettyPrinting()
                    ?: return Result(false, "")
                return Result(true, content)
            }
            val proxy = config.proxyOutbound ?: return Result(false, "")
            // convertOutbound returns null for a missing address, port or user, and for any
            // unsupported protocol, which ends in a failed Result here.
            val outbound = convertOutbound(proxy) ?: return Result(false, "")
            // Only the VPN service has a TUN to give; V2RayProxyOnlyService runs the mixed inbound.
            val obj = buildConfig(outbound, withTun = context is VpnService, srsDir = ensureRuleSets(context))
            val content = gson.toJson(obj)
            Log.d(TAG, "Core config built (${content.length} chars)")
            return Result(true, content)
        } catch (e: Exception) {
            e.printStackTrace()
            return Result(false, "")
        }
    }

    /** Build a minimal config used for one-shot connectivity tests (mixed inbound only). */
    fun getSingBoxTestConfig(context: Context, guid: String): Result {
        try {
            // Same flow as getSingBoxConfig, but the server is read from the test entries and TUN
            // is never requested, so only the mixed (and possibly LAN) inbounds are built.
            val config = MmkvManager.decodeTestServerConfig(guid) ?: return Result(false, "")
            if (config.configType == EConfigType.CUSTOM) {
                val content = serverRawStorage?.decodeString(guid)
                    ?: config.fullConfig?.toPrettyPrinting()
                    ?: return Result(false, "")
                return Result(true, content)
            }
            val proxy = config.proxyOutbound ?: return Result(false, "")
            val outbound = convertOutbound(proxy) ?: return Result(false, "")
            val obj = buildConfig(outbound, withTun = false, srsDir = ensureRuleSets(context))
            return Result(true, gson.toJson(obj))
        } catch (e: Exception) {
            e.printStackTrace()
            return Result(false, "")
        }
    }

    /** Assemble the sing-box config object. The proxy outbound is an ordered Map (LinkedHashMap). */
    private fun buildConfig(proxy: LinkedHashMap<String, Any?>, withTun: Boolean, srsDir: String): LinkedHashMap<String, Any?> {
        // Without a stored routing mode, the default is BYPASS_LAN_MAINLAND, which also turns
        // needCn on.
        val routingMode = settingsStorage?.decodeString("pref_routing_mode") ?: ERoutingMode.BYPASS_LAN_MAINLAND.value
        val preferIpv6 = settingsStorage?.decodeBool("pref_prefer_ipv6") ?: false
        // needCn is true exactly for the two modes that add geosite/geoip rules, so rule sets are
        // declared only when some DNS or route rule refers to them by tag.
        val needCn = routingMode == ERoutingMode.BYPASS_MAINLAND.value ||
                routingMode == ERoutingMode.BYPASS_LAN_MAINLAND.value

        return linkedMapOf(
            "log" to linkedMapOf("level" to "warning", "timestamp" to true),
            "dns" to buildDns(routingMode, preferIpv6, needCn),
            "inbounds" to buildInbounds(withTun, preferIpv6),
            "outbounds" to arrayListOf<Any?>(
                proxy,
                linkedMapOf("type" to "direct", "tag" to TAG_DIRECT)
            ),
            "route" to buildRoute(routingMode, needCn, srsDir),
            "experimental" to linkedMapOf(
                "cache_file" to linkedMapOf("enabled" to true, "store_rdrc" to true),
                "clash_api" to linkedMapOf("default_mode" to "Rule")
            )
        )
    }

    private fun buildDns(routingMode: String, preferIpv6: Boolean, needCn: Boolean): LinkedHashMap<String, Any?> {
        // Only the first configured remote resolver is used; it is dialed through the proxy
        // outbound via the detour.
        val remoteDns = Utils.getRemoteDnsServers().firstOrNull() ?: "8.8.8.8"
        val servers = arrayListOf<Any?>(
            dnsServer(TAG_DNS_REMOTE, remoteDns, TAG_PROXY),
            linkedMapOf("tag" to TAG_DNS_DIRECT, "type" to "local")
        )

        // sing-box checks DNS rules in order and the first match wins, so a domain listed in both
        // the direct and the proxy user lists resolves locally.
        val rules = arrayListOf<Any?>()
        // User-defined direct domains -> local resolver.
        val directDomains = userRuleDomains(settingsStorage?.decodeString("pref_v2ray_routing_direct") ?: "")
        if (directDomains.isNotEmpty()) {
            rules += linkedMapOf("domain_suffix" to directDomains, "server" to TAG_DNS_DIRECT)
        }
        // User-defined proxy domains -> remote resolver.
        val agentDomains = userRuleDomains(settingsStorage?.decodeString("pref_v2ray_routing_agent") ?: "")
        if (agentDomains.isNotEmpty()) {
            rules += linkedMapOf("domain_suffix" to agentDomains, "server" to TAG_DNS_REMOTE)
        }
        // Mainland domains -> local resolver.
        if (needCn) {
            // Mainland domains resolve locally only when needCn is set, which guarantees the
            // geosite-cn rule set is declared in the route section.
            rules += linkedMapOf("rule_set" to arrayListOf(GEOSITE_CN), "server" to TAG_DNS_DIRECT)
        }

        // In GLOBAL_DIRECT mode every unmatched query falls to the local resolver; otherwise it
        // goes to the remote one. Without prefer-IPv6, resolution is restricted to IPv4 only.
        return linkedMapOf(
            "servers" to servers,
            "rules" to rules,
            "final" to if (routingMode == ERoutingMode.GLOBAL_DIRECT.value) TAG_DNS_DIRECT else TAG_DNS_REMOTE,
            "strategy" to if (preferIpv6) "prefer_ipv6" else "ipv4_only",
            "independent_cache" to true
        )
    }

    /** Build a sing-box DNS server entry ("tag/type/server") from a resolver string. */
    private fun dnsServer(tag: String, dns: String, detour: String?): LinkedHashMap<String, Any?> {
        // The detour is set only when non-null; callers here always pass TAG_PROXY for the remote
        // server.
        val server = linkedMapOf<String, Any?>("tag" to tag)
        if (detour != null) server["detour"] = detour
        when {
            dns.startsWith("https://") -> {
                server["type"] = "https"
                val rest = dns.removePrefix("https://")
                server["server"] = rest.substringBefore("/")
                val path = rest.substringAfter("/", "")
                if (path.isNotEmpty()) server["path"] = "/$path"
            }
            dns.startsWith("tls://") -> {
                server["type"] = "tls"
                server["server"] = dns.removePrefix("tls://").substringBefore("/")
            }
            dns.startsWith("quic://") -> {
                server["type"] = "quic"
                server["server"] = dns.removePrefix("quic://").substringBefore("/")
            }
            else -> {
                // Plain UDP DNS, with or without a "udp://" prefix.
                server["type"] = "udp"
                server["server"] = dns.substringAfter("udp://")
            }
        }
        return server
    }

    private fun buildInbounds(withTun: Boolean, preferIpv6: Boolean): ArrayList<Any?> {
        val inbounds = arrayListOf<Any?>()
        // 10808 is passed to Utils.parseInt as the default for the main mixed port.
        val port = Utils.parseInt(settingsStorage?.decodeString("pref_socks_port"), 10808)
        val allowLan = settingsStorage?.decodeBool("pref_proxy_sharing_enabled") ?: false

        // The main mixed inbound binds every interface only when proxy sharing is on; otherwise it
        // listens on loopback.
        inbounds += linkedMapOf(
            "type" to "mixed",
            "tag" to "mixed-in",
            "listen" to if (allowLan) "0.0.0.0" else "127.0.0.1",
            "listen_port" to port
        )
        // LAN share (ProxyShareFragment, pref_lan_share_*): a mixed inbound of its own on every
        // interface, with the user and password when authentication is on.
        val lanPort = Utils.parseInt(settingsStorage?.decodeString("pref_lan_share_port"), 27890)
        // The LAN inbound is added only when enabled, when its port lies in 1024..65535, and when
        // it differs from the main port, since two inbounds cannot share one listen port.
        if (settingsStorage?.decodeBool("pref_lan_share_enabled") == true && lanPort in 1024..65535 && lanPort != port) {
            val lan = linkedMapOf<String, Any?>("type" to "mixed", "tag" to "lan-in", "listen" to "0.0.0.0", "listen_port" to lanPort)
            val user = settingsStorage?.decodeString("pref_lan_share_user").orEmpty()
            val pass = settingsStorage?.decodeString("pref_lan_share_pass").orEmpty()
            // Credentials are attached only when authentication is on and both user and password
            // are non-empty; otherwise the LAN inbound accepts clients without a login.
            if (settingsStorage?.decodeBool("pref_lan_share_auth") == true && user.isNotEmpty() && pass.isNotEmpty()) {
                lan["users"] = arrayListOf(linkedMapOf("username" to user, "password" to pass))
            }
            inbounds += lan
        }

        if (withTun) {
            // auto_route with strict_route lets the TUN take over the device's routing, and the
            // system stack uses the OS network stack for TCP.
            val tun = linkedMapOf<String, Any?>(
                "type" to "tun",
                "tag" to "tun-in",
                "mtu" to 9000,
                "auto_route" to true,
                "strict_route" to true,
                "stack" to "system"
            )
            // The IPv6 TUN address is added only when prefer-IPv6 is on, matching the DNS
            // strategy, which otherwise resolves IPv4 only.
            tun["address"] = arrayListOf("172.19.0.1/30").apply {
                if (preferIpv6) add("fdfe:dcba:9876::1/126")
            }
            // Per-app proxy selection.
            if (settingsStorage?.decodeBool("pref_per_app_proxy") == true) {
                val apps = settingsStorage?.decodeStringSet("pref_per_app_proxy_set")?.toList()
                val bypass = settingsStorage?.decodeBool("pref_bypass_apps") ?: false
                if (!apps.isNullOrEmpty()) {
                    // The bypass flag flips the meaning of the same package set: true excludes
                    // these apps from the TUN, false routes only these apps through it. An empty
                    // or missing set adds neither key.
                    tun[if (bypass) "exclude_package" else "include_package"] = apps
                }
            }
            inbounds += tun
        }
        return inbounds
    }

    private fun buildRoute(routingMode: String, needCn: Boolean, srsDir: String): LinkedHashMap<String, Any?> {
        val rules = arrayListOf<Any?>()

        // Sniffing and DNS hijack actions.
        if (settingsStorage?.decodeBool("pref_sniffing_enabled", false) != false) {
            // Sniffing comes first so that later domain rules can match on the sniffed host name
            // instead of only the IP address.
            rules += linkedMapOf("action" to "sniff")
        }
        rules += linkedMapOf("protocol" to "dns", "action" to "hijack-dns")

        // Clash API modes.
        rules += linkedMapOf("clash_mode" to "Global", "outbound" to TAG_PROXY)
        rules += linkedMapOf("clash_mode" to "Direct", "outbound" to TAG_DIRECT)

        // User-defined rules.
        addUserRouteRules(rules, settingsStorage?.decodeString("pref_v2ray_routing_blocked") ?: "", "reject", null)
        addUserRouteRules(rules, settingsStorage?.decodeString("pref_v2ray_routing_direct") ?: "", "route", TAG_DIRECT)
        addUserRouteRules(rules, settingsStorage?.decodeString("pref_v2ray_routing_agent") ?: "", "route", TAG_PROXY)

        // Routing mode rules.
        when (routingMode) {
            ERoutingMode.BYPASS_LAN.value -> {
                rules += linkedMapOf("ip_is_private" to true, "outbound" to TAG_DIRECT)
            }
            ERoutingMode.BYPASS_MAINLAND.value -> {
                rules += linkedMapOf("rule_set" to arrayListOf(GEOSITE_CN), "outbound" to TAG_DIRECT)
                rules += linkedMapOf("rule_set" to arrayListOf(GEOIP_CN), "outbound" to TAG_DIRECT)
            }
            ERoutingMode.BYPASS_LAN_MAINLAND.value -> {
                rules += linkedMapOf("ip_is_private" to true, "outbound" to TAG_DIRECT)
                rules += linkedMapOf("rule_set" to arrayListOf(GEOSITE_CN), "outbound" to TAG_DIRECT)
                rules += linkedMapOf("rule_set" to arrayListOf(GEOIP_CN), "outbound" to TAG_DIRECT)
            }
        }

        val route = linkedMapOf<String, Any?>(
            "rules" to rules,
            "auto_detect_interface" to true,
            "default_domain_resolver" to linkedMapOf("server" to TAG_DNS_DIRECT),
            "final" to if (routingMode == ERoutingMode.GLOBAL_DIRECT.value) TAG_DIRECT else TAG_PROXY
        )
        if (needCn) {
            val geositeLocal = "$srsDir/$GEOSITE_CN.srs"
            val geoipLocal = "$srsDir/$GEOIP_CN.srs"
            val geosite: LinkedHashMap<String, Any?> =
                if (srsDir.isNotEmpty() && File(geositeLocal).exists()) {
                    linkedMapOf("type" to "local", "tag" to GEOSITE_CN, "format" to "binary", "path" to geositeLocal)
                } else {
                    linkedMapOf(
                        "type" to "remote", "tag" to GEOSITE_CN, "format" to "binary",
                        "url" to RULESET_GEOSITE_CN, "download_detour" to TAG_PROXY
                    )
                }

            val geoip: LinkedHashMap<String, Any?> =
                if (srsDir.isNotEmpty() && File(geoipLocal).exists()) {
                    linkedMapOf("type" to "local", "tag" to GEOIP_CN, "format" to "binary", "path" to geoipLocal)
                } else {
                    linkedMapOf(
                        "type" to "remote", "tag" to GEOIP_CN, "format" to "binary",
                        "url" to RULESET_GEOIP_CN, "download_detour" to TAG_PROXY
                    )
                }
            route["rule_set"] = arrayListOf(geosite, geoip)
        }
        return route
    }

    /** Ensure local rule-set SRS files exist in app-internal storage; return their directory. */
    @Synchronized
    private fun ensureRuleSets(context: Context): String {
        return try {
            // The directory lives in app-internal storage and mkdirs is a no-op when it already
            // exists.
            val dir = File(context.filesDir, "sing-box/srs")
            dir.mkdirs()
            listOf(GEOSITE_CN, GEOIP_CN).forEach { tag ->
                val file = File(dir, "$tag.srs")
                // The asset is read in full on every call, even when the existing copy is kept.
                val bytes = context.assets.open("srs/$tag.srs").use { it.readBytes() }
                // Copy only when missing or when the size differs.
                if (!file.exists() || file.length() != bytes.size.toLong()) {
                    file.writeBytes(bytes)
                    Log.d(TAG, "copied rule-set ${file.name} (${file.length()} bytes)")
                }
            }
            dir.absolutePath
        } catch (e: Exception) {
            // An empty return value tells buildRoute to use remote rule sets; the error is logged
            // but does not fail config building.
            Log.e(TAG, "ensureRuleSets failed, will fallback to remote", e)
            ""
        }
    }

    /** Convert a comma-separated user rule string into sing-box route rules appended in order. */
    private fun addUserRouteRules(rules: ArrayList<Any?>, userRule: String, action: String, outbound: String?) {
        if (userRule.isBlank()) return
        val domains = arrayListOf<String>()
        val ips = arrayListOf<String>()
        userRule.split(",").map { it.trim() }.forEach { item ->
            if (item.isEmpty() || item.startsWith("geoip:") || item.startsWith("geosite:") ||
                item.startsWith("regexp:")) return@forEach
            // Utils.isIpAddress decides the split; anything it rejects is treated as a domain and
            // stripped of a leading "domain:" or "full:", and both become suffix matches.
            if (Utils.isIpAddress(item)) ips += item
            else domains += item.removePrefix("domain:").removePrefix("full:")
        }
        // If every item was skipped, no rule is added, so no rule can end up with an action but no
        // match condition.
        if (domains.isEmpty() && ips.isEmpty()) return

        val rule = linkedMapOf<String, Any?>()
        if (domains.isNotEmpty()) rule["domain_suffix"] = domains
        // A bare address gets a host prefix length: one containing ':' gets /128, any other gets
        // /32. An item already carrying '/' is kept as is.
        if (ips.isNotEmpty()) rule["ip_cidr"] = ips.map { if (it.contains("/")) it else if (it.contains(":")) "$it/128" else "$it/32" }
        // Reject rules carry an action and no outbound; every other action here routes to the
        // given outbound tag.
        if (action == "reject") {
            rule["action"] = "reject"
        } else {
            rule["outbound"] = outbound
        }
        rules += rule
    }

    /** Domains declared in a user rule string (used by DNS rules). */
    private fun userRuleDomains(userRule: String): List<String> {
        if (userRule.isBlank()) return emptyList()
        return userRule.split(",").map { it.trim() }
            .filter {
                it.isNotEmpty() && !it.startsWith("geoip:") && !it.startsWith("geosite:") &&
                        !it.startsWith("regexp:") && !Utils.isIpAddress(it)
            }
            .map { it.removePrefix("domain:").removePrefix("full:") }
    }

    // region outbound conversion

    /** Convert a parsed V2ray-style proxy outbound into a sing-box outbound ordered map. */
    private fun convertOutbound(o: V2rayConfig.OutboundBean): LinkedHashMap<String, Any?>? {
        // Any missing address or port stops conversion with null before a protocol is even
        // checked.
        val address = o.serverAddress ?: return null
        val port = o.serverPort ?: return null
        val out = linkedMapOf<String, Any?>(
            "tag" to TAG_PROXY,
            "server" to address,
            "server_port" to port
        )

        // Protocol names are matched case-insensitively against the enum names. Only the first
        // vnext/server entry and its first user are used.
        when {
            o.protocol.equals(EConfigType.VMESS.name, ignoreCase = true) -> {
                val user = o.settings?.vnext?.getOrNull(0)?.users?.getOrNull(0) ?: return null
                out["type"] = "vmess"
                out["uuid"] = user.id
                // A blank VMess security is replaced with "auto", and a null alterId is sent as 0.
                out["security"] = user.security.ifBlank { "auto" }
                out["alter_id"] = user.alterId ?: 0
                applyStreamSettings(o, out)
            }
            o.protocol.equals(EConfigType.VLESS.name, ignoreCase = true) -> {
                val user = o.settings?.vnext?.getOrNull(0)?.users?.getOrNull(0) ?: return null
                out["type"] = "vless"
                out["uuid"] = user.id
                // flow is written only when set, so plain VLESS outbounds carry no flow key.
                if (user.flow.isNotBlank()) out["flow"] = user.flow
                applyStreamSettings(o, out)
            }
            o.protocol.equals(EConfigType.TROJAN.name, ignoreCase = true) -> {
                out["type"] = "trojan"
                out["password"] = o.settings?.servers?.getOrNull(0)?.password ?: return null
                applyStreamSettings(o, out)
            }
            o.protocol.equals(EConfigType.ANYTLS.name, ignoreCase = true) -> {
                out["type"] = "anytls"
                out["password"] = o.settings?.servers?.getOrNull(0)?.password ?: return null
                out["idle_session_check_interval"] = "30s"
                out["idle_session_timeout"] = "30s"
                applyStreamSettings(o, out)
                // anytls always runs over TLS
                if (out["tls"] == null) out["tls"] = linkedMapOf("enabled" to true)
            }
            o.protocol.equals(EConfigType.SHADOWSOCKS.name, ignoreCase = true) -> {
                // Shadowsocks and SOCKS never call applyStreamSettings, so they get no TLS or
                // transport section.
                val srv = o.settings?.servers?.getOrNull(0) ?: return null
                out["type"] = "shadowsocks"
                out["method"] = srv.method
                out["password"] = srv.password
            }
            o.protocol.equals(EConfigType.SOCKS.name, ignoreCase = true) -> {
                out["type"] = "socks"
                out["version"] = "5"
                val user = o.settings?.servers?.getOrNull(0)?.users?.getOrNull(0)
                // Credentials are sent only when the user name is non-blank; otherwise SOCKS5 is
                // used without authentication.
                if (user != null && user.user.isNotBlank()) {
                    out["username"] = user.user
                    out["password"] = user.pass
                }
            }
            else -> return null
        }
        return out
    }

    /** Apply TLS / REALITY + transport (ws / grpc / http / quic) into the outbound map. */
    private fun applyStreamSettings(o: V2rayConfig.OutboundBean, out: LinkedHashMap<String, Any?>) {
        // Without stream settings the outbound is left as plain TCP without TLS.
        val stream = o.streamSettings ?: return
        val security = stream.security
        val network = stream.network

        // --- TLS ---
        if (security.equals("tls", ignoreCase = true) ||
            security.equals("reality", ignoreCase = true) ||
            security == "xtls"
        ) {
            // TLS settings are preferred, and the REALITY settings are read only when no TLS
            // settings object exists.
            val tls = stream.tlsSettings ?: stream.realitySettings
            val tlsOut = linkedMapOf<String, Any?>("enabled" to true)
            tls?.serverName?.takeIf { it.isNotBlank() }?.let { tlsOut["server_name"] = it }
            if (tls?.allowInsecure == true) tlsOut["insecure"] = true
            tls?.alpn?.takeIf { it.isNotEmpty() }?.let { tlsOut["alpn"] = it }
            tls?.fingerprint?.takeIf { it.isNotBlank() }?.let {
                tlsOut["utls"] = linkedMapOf("enabled" to true, "fingerprint" to it)
            }
            // A REALITY security value without a public key still produces a plain TLS block. A
            // null shortId is written as an empty string.
            if (security.equals("reality", ignoreCase = true) && tls != null) {
                // REALITY is only added when a public key is set
                if (!tls.publicKey.isNullOrBlank()) {
                    tlsOut["reality"] = linkedMapOf(
                        "enabled" to true,
                        "public_key" to tls.publicKey,
                        "short_id" to (tls.shortId ?: "")
                    )
                }
            }
            out["tls"] = tlsOut
        }

        // --- Transport ---
        when (network) {
            "ws" -> {
                val ws = stream.wsSettings
                val transport = linkedMapOf<String, Any?>("type" to "ws")
                ws?.path?.takeIf { it.isNotBlank() }?.let { transport["path"] = it }
                ws?.headers?.host?.takeIf { it.isNotBlank() }?.let {
                    transport["headers"] = linkedMapOf("Host" to it)
                }
                out["transport"] = transport
            }
            "grpc" -> {
                // A missing gRPC service name becomes an empty string rather than omitting the
                // key.
                out["transport"] = linkedMapOf("type" to "grpc", "service_name" to (stream.grpcSettings?.serviceName ?: ""))
            }
            "h2", "http" -> {
                val h2 = stream.httpSettings
                val transport = linkedMapOf<String, Any?>("type" to "http")
                h2?.host?.takeIf { it.isNotEmpty() }?.let { transport["host"] = it }
                h2?.path?.takeIf { it.isNotBlank() }?.let { transport["path"] = it }
                out["transport"] = transport
            }
            "quic" -> {
                out["transport"] = linkedMapOf("type" to "quic")
            }
            // Other networks -> no transport section
        }
    }
    // endregion
}
