/*
 * Reads and writes the kernel's settings in a multi-process MMKV store, where a key exists only
 * once it has been written and every read falls back to a default. load() reads every key fresh
 * into an immutable Snapshot, and DNS routing and rule layout are read from JSON, or built from
 * older keys when that JSON is absent. The check* functions validate user input and return null
 * when it is accepted, or a Chinese error message otherwise. checkTunAddress and checkFakeIpRange
 * call load(), so each new range is compared against the other range as currently stored.
 */
package com.network.naiyou.bg.kernel.velo

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import java.net.InetAddress

/**
 * 内核自己的设置。每一项都有默认值, 只有显式改过的项才会存进 store。
 */
object VeloSettings {

    /**
     * Opened lazily on first access, and MULTI_PROCESS_MODE lets every process of the app share
     * the same "SETTING" file.
     */
    val store: MMKV by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    /**
     * True only for keys written explicitly; reset() removes the key so that load() returns to the
     * default.
     */
    fun isOverridden(key: String): Boolean = store.containsKey(key)

    fun reset(key: String) {
        store.removeValueForKey(key)
    }

    /**
     * A stored null or blank value counts as unset, so saving "  " under KEY_TEST_URL still yields
     * DEF_TEST_URL.
     */
    private fun str(key: String, def: String): String {
        val v = store.decodeString(key)
        return if (v.isNullOrBlank()) def else v
    }

    /**
     * Nothing is cached, so each call costs one store read per key, and later writes show up in
     * the next call.
     */
    fun load(): Snapshot {
        // 旧的"优先 IPv6"开关决定 IPv6 相关项的默认值
        val preferIpv6 = store.decodeBool("pref_prefer_ipv6")
        return Snapshot(
            testUrl = str(KEY_TEST_URL, DEF_TEST_URL),
            internetTestUrl = str(KEY_INTERNET_TEST_URL, DEF_INTERNET_TEST_URL),
            unifiedDelay = store.decodeBool(KEY_UNIFIED_DELAY, true),
            blockQuic = str(KEY_BLOCK_QUIC, DEF_BLOCK_QUIC),
            udpOutbound = store.decodeString(KEY_UDP_OUTBOUND) ?: "",
            maxConnections = store.decodeInt(KEY_MAX_CONNECTIONS, DEF_MAX_CONNECTIONS),
            rulesetHours = store.decodeInt(KEY_RULESET_HOURS, DEF_RULESET_HOURS),
            vpn = store.decodeBool(KEY_VPN, true),
            allowBypass = store.decodeBool(KEY_ALLOW_BYPASS, true),
            tunIpv6 = str(KEY_TUN_IPV6, if (preferIpv6) "forward" else "block"),
            dnsHijack = store.decodeBool(KEY_DNS_HIJACK, true),
            autoRoute = store.decodeBool(KEY_AUTO_ROUTE, true),
            tunAddress = str(KEY_TUN_ADDRESS, DEF_TUN_ADDRESS),
            tunAddress6 = str(KEY_TUN_ADDRESS6, DEF_TUN_ADDRESS6),
            mtu = store.decodeInt(KEY_MTU, DEF_MTU),
            dns = loadDns(),
            enableIpv6 = store.decodeBool(KEY_ENABLE_IPV6, preferIpv6),
            sniff = store.decodeBool(KEY_SNIFF, true),
            fakeIp = store.decodeBool(KEY_FAKE_IP, true),
            fakeIpRange = str(KEY_FAKE_IP_RANGE, DEF_FAKE_IP_RANGE),
            alwaysRealIp = store.decodeString(KEY_ALWAYS_REAL_IP, DEF_ALWAYS_REAL_IP) ?: "",
            ruleLayout = loadRuleLayout(),
            geoipCnDirect = store.decodeBool(KEY_GEOIP_CN_DIRECT, true),
        )
    }

    /**
     * DnsRouting 是整段 JSON——读不到就退回 DnsRouting.fromLegacy(dns_server + bootstrap);
     * 没有 version 字段且内容全是默认值时改用国内预设。
     */
    fun loadDns(): DnsRouting {
        // With no routing JSON stored, the routing is built from the older server list and
        // bootstrap keys.
        val json = store.decodeString(KEY_DNS_ROUTING)
            ?: return DnsRouting.fromLegacy(
                servers = str(KEY_DNS_SERVER, DEF_DNS_SERVER),
                bootstrap = store.decodeString(KEY_DNS_BOOTSTRAP, DEF_DNS_BOOTSTRAP) ?: "",
            )
        val gson = Gson()
        // The JSON is parsed twice: first as a tree so the "version" field can be checked, then
        // into DnsRouting.
        val raw = gson.fromJson(json, JsonObject::class.java)
        return gson.fromJson(raw, DnsRouting::class.java).let {
            // Only unversioned JSON equal to DnsRouting() is swapped for the DOMESTIC preset, so
            // defaults saved through saveDns (which always adds a version) are kept as they are.
            if (!raw.has("version") && it == DnsRouting()) DnsPreset.DOMESTIC.config() else it
        }
    }

    fun saveDns(dns: DnsRouting): Boolean {
        val obj = Gson().toJsonTree(dns).asJsonObject
        // The version tag is what protects this record from the preset swap in loadDns; the result
        // is MMKV's encode success flag.
        obj.addProperty("version", 2)
        return store.encode(KEY_DNS_ROUTING, obj.toString())
    }

    /** 读不到布局就从旧的 extra_rules 散装串派生 */
    private fun loadRuleLayout(): RuleLayout =
        store.decodeString(KEY_RULE_LAYOUT)?.let { Gson().fromJson(it, RuleLayout::class.java) }
            ?: RuleLayout.fromLegacy(store.decodeString(KEY_EXTRA_RULES) ?: "")

    /**
     * Written without a version field, and loadDns-style preset logic does not apply to layouts.
     */
    fun saveRuleLayout(layout: RuleLayout): Boolean =
        store.encode(KEY_RULE_LAYOUT, Gson().toJson(layout))

    /** 设置的一次性快照 */
    data class Snapshot(
        val testUrl: String = DEF_TEST_URL,
        val internetTestUrl: String = DEF_INTERNET_TEST_URL,
        val unifiedDelay: Boolean = true,
        val blockQuic: String = DEF_BLOCK_QUIC,
        val udpOutbound: String = "",
        val maxConnections: Int = DEF_MAX_CONNECTIONS,
        val rulesetHours: Int = DEF_RULESET_HOURS,
        val vpn: Boolean = true,
        val allowBypass: Boolean = true,
        val tunIpv6: String = "block",
        val dnsHijack: Boolean = true,
        val autoRoute: Boolean = true,
        val tunAddress: String = DEF_TUN_ADDRESS,
        val tunAddress6: String = DEF_TUN_ADDRESS6,
        val mtu: Int = DEF_MTU,
        val dns: DnsRouting = DnsRouting.fromLegacy(DEF_DNS_SERVER, DEF_DNS_BOOTSTRAP),
        val enableIpv6: Boolean = false,
        val sniff: Boolean = true,
        val fakeIp: Boolean = true,
        val fakeIpRange: String = DEF_FAKE_IP_RANGE,
        val alwaysRealIp: String = DEF_ALWAYS_REAL_IP,
        val ruleLayout: RuleLayout = RuleLayout(),
        val geoipCnDirect: Boolean = true,
    ) {
        /** 网卡地址的下一个地址 */
        val tunDns: String get() = nextAddress(tunAddress.substringBefore('/'))
        val tunDns6: String get() = nextAddress(tunAddress6.substringBefore('/'))
        /** tunIpv6 为 forward 或 auto 时网卡承载 IPv6 */
        val carriesIpv6: Boolean get() = tunIpv6 == "forward" || tunIpv6 == "auto"
    }

    /**
     * These strings are the stored MMKV key names, so renaming one leaves earlier saved values
     * unread.
     */
    const val KEY_INTERNET_TEST_URL = "velo_internet_test_url"
    const val KEY_UNIFIED_DELAY = "velo_unified_delay"
    const val KEY_BLOCK_QUIC = "velo_block_quic"
    const val KEY_UDP_OUTBOUND = "velo_udp_outbound"
    const val KEY_MAX_CONNECTIONS = "velo_max_connections"
    const val KEY_RULESET_HOURS = "velo_ruleset_hours"
    const val KEY_VPN = "velo_vpn"
    const val KEY_ALLOW_BYPASS = "velo_allow_bypass"
    const val KEY_TUN_IPV6 = "velo_tun_ipv6"
    const val KEY_DNS_HIJACK = "velo_dns_hijack"
    const val KEY_AUTO_ROUTE = "velo_auto_route"
    const val KEY_TUN_ADDRESS = "velo_tun_address"
    const val KEY_TUN_ADDRESS6 = "velo_tun_address6"
    const val KEY_MTU = "velo_mtu"
    const val KEY_DNS_ROUTING = "velo_dns_routing"
    const val KEY_ENABLE_IPV6 = "velo_enable_ipv6"
    const val KEY_SNIFF = "velo_sniff"
    const val KEY_FAKE_IP = "velo_fake_ip"
    const val KEY_FAKE_IP_RANGE = "velo_fake_ip_range"
    const val KEY_ALWAYS_REAL_IP = "velo_always_real_ip"
    const val KEY_EXTRA_RULES = "velo_extra_rules"
    const val KEY_RULE_LAYOUT = "velo_rule_layout"
    const val KEY_GEOIP_CN_DIRECT = "velo_geoip_cn_direct"

    const val KEY_TEST_URL = "velo_test_url"
    const val KEY_GEOIP_URL = "velo_geoip_url"
    const val KEY_DNS_SERVER = "velo_dns_server"
    const val KEY_DNS_BOOTSTRAP = "velo_dns_bootstrap"

    /**
     * Defaults used when a key is missing; load() and Snapshot's constructor defaults share them.
     */
    const val DEF_TEST_URL = "http://cp.cloudflare.com/generate_204"
    const val DEF_INTERNET_TEST_URL = "http://connect.rom.miui.com/generate_204"
    const val DEF_BLOCK_QUIC = "auto"
    const val DEF_MAX_CONNECTIONS = 256
    const val DEF_RULESET_HOURS = 24
    const val DEF_TUN_ADDRESS = "172.19.0.1/30"
    const val DEF_TUN_ADDRESS6 = "fd19::1/64"
    const val DEF_MTU = 1500
    const val DEF_DNS_SERVER = "https://dns.alidns.com/dns-query, 223.5.5.5, 119.29.29.29"
    const val DEF_DNS_BOOTSTRAP = "223.5.5.5"
    const val DEF_FAKE_IP_RANGE = "198.18.0.0/15"
    const val DEF_ALWAYS_REAL_IP =
        "*.srv.nintendo.net, *.stun.playstation.net, xbox.*.microsoft.com, *.xboxlive.com, *.lan"

    /**
     * Rule heads accepted by checkRules, compared after uppercasing, so "domain-suffix" passes.
     */
    val RULE_TYPES: Set<String> = setOf(
        "DOMAIN", "DOMAIN-SUFFIX", "DOMAIN-KEYWORD", "DOMAIN-REGEX",
        "IP-CIDR", "IP-CIDR6", "GEOIP", "RULE-SET",
        "DEST-PORT", "DST-PORT", "SRC-IP", "SUBNET",
        "AND", "OR", "NOT",
    )

    private fun nextAddress(ip: String): String {
        val addr = InetAddress.getByName(ip).address
        var i = addr.size - 1
        while (i >= 0) {
            addr[i]++
            if (addr[i] == 0.toByte()) i-- else break
        }
        return InetAddress.getByAddress(addr).hostAddress ?: ""
    }

    fun checkHttpUrl(v: String): String? =
        if (v.startsWith("http://") && v.length > 7) null else "内核测速只支持 http:// 地址"

    /**
     * A non-number gives toIntOrNull() == null, and null is never in the range, so it gets the
     * error message.
     */
    fun checkMaxConnections(v: String): String? =
        if (v.toIntOrNull() in 16..4096) null else "请输入 16 到 4096 之间的整数"

    fun checkMtu(v: String): String? =
        if (v.toIntOrNull() in 1280..9000) null else "请输入 1280 到 9000 之间的整数"

    fun checkCidr4(v: String, minPrefix: Int = 0, maxPrefix: Int = 32): String? {
        val parts = v.split("/")
        val prefix = parts.getOrNull(1)?.toIntOrNull()
        val octets = parts[0].split(".").map { it.toIntOrNull() }
        val ok = parts.size == 2 && prefix in minPrefix..maxPrefix && octets.size == 4 &&
            octets.all { it != null && it in 0..255 }
        return if (ok) null else "格式应为 IPv4 地址/前缀, 如 172.19.0.1/30"
    }

    fun checkTunAddress(v: String): String? =
        checkCidr4(v, minPrefix = 8, maxPrefix = 30)
            ?: if (overlaps(v, load().fakeIpRange)) "不能与 Fake-IP 段重叠" else null

    /**
     * A prefix of at most /24 keeps the fake-IP pool to 256 addresses or more.
     */
    fun checkFakeIpRange(v: String): String? =
        checkCidr4(v, minPrefix = 8, maxPrefix = 24)
            ?: if (overlaps(v, load().tunAddress)) "不能与网卡地址重叠" else null

    /**
     * Only the character set, the presence of a colon and a prefix of 8..126 are checked, not how
     * the groups are laid out.
     */
    fun checkCidr6(v: String): String? {
        val parts = v.split("/")
        val prefix = parts.getOrNull(1)?.toIntOrNull()
        val addr = parts[0]
        val ok = parts.size == 2 && prefix in 8..126 && addr.contains(':') &&
            addr.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' || it == ':' }
        return if (ok) null else "格式应为 IPv6 地址/前缀, 如 fd19::1/64"
    }

    /**
     * The list is handed to DnsRouting.validUpstreams with plainOnly = true.
     */
    fun checkDnsServers(v: String): String? =
        if (DnsRouting.validUpstreams(v, plainOnly = true)) null
        else "请填写 IP、UDP、TCP 上游或 system，多项用逗号分隔"

    /**
     * Empty input is accepted, which leaves the bootstrap address unset.
     */
    fun checkIp(v: String): String? {
        if (v.isEmpty()) return null
        val octets = v.split(".")
        val ok = octets.size == 4 && octets.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
        return if (ok) null else "请填 IPv4 地址(用来解析 DoH 服务器自己的域名)"
    }

    /** CIDR 的 [start, end] (含), 用 Long 算避开 signed int 的坑 */
    private fun rangeOf(cidr: String): LongRange {
        val (ip, prefix) = cidr.split("/")
        var base = 0L
        for (octet in ip.split(".")) base = (base shl 8) or octet.toLong()
        val size = 1L shl (32 - prefix.toInt())
        var start = base - base % size
        return start until start + size
    }

    private fun overlaps(a: String, b: String): Boolean {
        val ra = rangeOf(a)
        val rb = rangeOf(b)
        // Both ends are inclusive, because `until` gives last = start + size - 1.
        return ra.first <= rb.last && rb.first <= ra.last
    }

    /**
     * Only the first error is reported, numbered from 1. Blank lines and lines starting with "#"
     * are skipped.
     */
    fun checkRules(text: String): String? {
        text.lines().forEachIndexed { i, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            val parts = line.split(",").map { it.trim() }
            val head = parts[0].uppercase()
            // FINAL, PROCESS-* and IN-PORT are tested before the type lookup so they get their own
            // messages instead of the generic unknown-type one.
            val bad = when {
                head == "FINAL" -> "兜底规则由 App 生成, 这里不能写 FINAL"
                head.startsWith("PROCESS-") -> "安卓上不支持 PROCESS-* 规则, 请用访问控制"
                head == "IN-PORT" -> "VPN 下 IN-PORT 不会命中"
                head !in RULE_TYPES -> "不认识的规则类型 ${parts[0]}"
                parts.size < 3 -> "格式应为 类型,值,策略"
                parts.any { it.isEmpty() } -> "格式应为 类型,值,策略"
                else -> null
            }
            // A non-local return out of the inline forEachIndexed, so checking stops at the first
            // bad line.
            if (bad != null) return "第 ${i + 1} 行: $bad"
        }
        return null
    }
}
