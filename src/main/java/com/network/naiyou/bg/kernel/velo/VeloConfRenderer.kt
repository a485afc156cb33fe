/*
 * Turns proxy nodes, proxy groups, user domain lists and a settings snapshot into one plain-text
 * Velo conf string. build writes the sections in a fixed order: General, Proxy, Proxy Group, Rule,
 * the DNS sections from settings.dns, then TUN. The Rule section comes from two steps.
 * managedRules collects custom, user-domain and mode-dependent built-in rules through addRule,
 * which applies layout removals, overrides and target checks, then sorts them by the layout order.
 * effectiveRules then inserts DNS-needed rule sets just before FINAL. proxyLine and groupLine
 * format single entries, and proxyLine passes protocol options to helpers through a shared kv
 * callback that drops empty values.
 */
package com.network.naiyou.bg.kernel.velo

import com.network.naiyou.app.dto.ERoutingMode
import com.network.naiyou.app.network.apiProxyHosts
import com.network.naiyou.bg.kernel.config.ProxyGroupDef
import com.network.naiyou.bg.kernel.config.ProxyNode
import com.network.naiyou.bg.kernel.config.XhttpDownloadSettings
import com.network.naiyou.bg.kernel.config.XhttpReuseSettings

/**
 * 将代理节点与代理组渲染成 Velo conf（纯文本）：[General]、[Proxy]、[Proxy Group]、[Rule]、DNS 段与 TUN 段。
 */
object VeloConfRenderer {

    /**
     * Prefix for every built-in rule-set address; paths from RULE_SETS and dnsRuleSets are
     * appended to it with a ".list" suffix.
     */
    private const val RULE_BASE = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/rule/Surge"
    /**
     * Used both as a rule target and as a fallback marker meaning connect directly.
     */
    private const val T_DIRECT = "DIRECT"
    // 占位符：渲染时展开为默认代理组。
    private const val T_PROXY = "proxy"

    /**
     * 内置规则集，格式 (规则集路径, 目标组名, 组缺失时的回落目标)：
     * T_PROXY 展开为默认代理组，T_DIRECT 直连。
     */
    private val RULE_SETS = listOf(
        // --- 直连 ---
        Triple("Game/GameDownload/GameDownload", T_DIRECT, T_DIRECT),
        // --- Intelligence ---
        Triple("OpenAI/OpenAI", "Intelligence", T_PROXY),
        Triple("Claude/Claude", "Intelligence", T_PROXY),
        Triple("Copilot/Copilot", "Intelligence", T_PROXY),
        Triple("Gemini/Gemini", "Intelligence", T_PROXY),
        // --- Social ---
        Triple("Telegram/Telegram", "Telegram", T_PROXY),
        // --- Media Stream ---
        Triple("YouTube/YouTube", "Youtube", T_PROXY),
        Triple("Google/Google", "Google", T_PROXY),
        Triple("BiliBili/BiliBili", "BiliBili", T_DIRECT),
        Triple("Netflix/Netflix", "GlobalMedia", T_PROXY),
        Triple("Disney/Disney", "GlobalMedia", T_PROXY),
        Triple("HBO/HBO", "GlobalMedia", T_PROXY),
        Triple("PrimeVideo/PrimeVideo", "GlobalMedia", T_PROXY),
        Triple("Hulu/Hulu", "GlobalMedia", T_PROXY),
        // --- Game ---
        Triple("SteamCN/SteamCN", T_DIRECT, T_DIRECT),
        Triple("Steam/Steam", "Game", T_DIRECT),
        Triple("Epic/Epic", "Game", T_DIRECT),
        // --- Apps ---
        Triple("Apple/Apple", "Apple", T_DIRECT),
        Triple("OneDrive/OneDrive", T_PROXY, T_PROXY),
        Triple("Microsoft/Microsoft", "Microsoft", T_DIRECT),
        Triple("Global/Global", T_PROXY, T_PROXY),
        Triple("Global/Global_Domain", T_PROXY, T_PROXY),
        // --- 直连 ---
        Triple("Synology/Synology", T_DIRECT, T_DIRECT),
        Triple("ChinaMax/ChinaMax", T_DIRECT, T_DIRECT),
        Triple("ChinaMax/ChinaMax_Domain", T_DIRECT, T_DIRECT),
    )


    /** DNS 规则引用的规则集名 → 规则集路径。 */
    val dnsRuleSets = mapOf(
        "China_Domain" to "China/China_Domain",
        "Global_Domain" to "Global/Global_Domain",
    )

    /**
     * managedRules deduplicates each list and renders every entry as a DOMAIN-SUFFIX rule
     * targeting REJECT, DIRECT or the default group.
     */
    data class UserRules(val blocked: List<String>, val direct: List<String>, val proxy: List<String>)

    /**
     * Returns the complete conf text. defaultGroup is quoted wherever it appears as a rule target.
     */
    fun build(
        proxies: List<ProxyNode>,
        groups: List<ProxyGroupDef>,
        defaultGroup: String,
        routingMode: String,
        proxySharing: Boolean,
        socksPort: Int,
        lanShare: Int?,
        geoipPath: String?,
        logLevel: String,
        userRules: UserRules,
        settings: VeloSettings.Snapshot = VeloSettings.Snapshot(),
    ): String = buildString {
        // Local writers: line appends a newline, and kv and flag write "key = value" through
        // string templates, so a null value prints as "null".
        fun line(s: String) = append(s).append('\n')
        fun kv(k: String, v: Any?) { line("$k = $v") }
        fun flag(k: String, v: Boolean?) { line("$k = $v") }

        line("[General]")
        // Maps two level names to the conf's vocabulary: "silent" becomes "error" and "warning"
        // becomes "warn"; any other value passes through unchanged.
        kv("loglevel", when (logLevel) { "silent" -> "error"; "warning" -> "warn"; else -> logLevel })
        if (lanShare != null) {
            line("mixed-listen = 0.0.0.0:$lanShare")
            line("http-listen = 127.0.0.1:$socksPort")
        } else {
            // Without sharing the host part is empty, giving "mixed-listen = :1080" for socksPort
            // 1080.
            val host = if (proxySharing) "0.0.0.0" else ""
            line("mixed-listen = $host:$socksPort")
        }
        // Only the global-proxy mode maps to global. Every other mode, global direct included,
        // renders as rule mode, and global direct is then expressed by the FINAL rule from
        // managedRules.
        line(if (routingMode == ERoutingMode.GLOBAL_PROXY.value) "mode = global" else "mode = rule")
        line("start-paused = true")
        kv("dns-server", settings.dns.servers)
        // Optional DNS keys are written only when non-blank.
        if (settings.dns.encrypted.isNotBlank()) kv("encrypted-dns-server", settings.dns.encrypted)
        if (settings.dns.bootstrap.isNotBlank()) kv("dns-bootstrap", settings.dns.bootstrap)
        flag("enable-ipv6", settings.enableIpv6)
        flag("sniff", settings.sniff)
        if (settings.alwaysRealIp.isNotBlank()) kv("always-real-ip", settings.alwaysRealIp)
        kv("block-quic", settings.blockQuic)
        // udp-outbound is written only when it names a node in proxies, so a name with no matching
        // node is omitted.
        if (proxies.any { it.name == settings.udpOutbound }) kv("udp-outbound", settings.udpOutbound)
        kv("max-connections", settings.maxConnections)
        kv("proxy-test-url", settings.testUrl)
        kv("internet-test-url", settings.internetTestUrl)
        flag("unified-delay", settings.unifiedDelay)
        // Hours are converted to seconds: 24 becomes 86400.
        kv("ruleset-update-interval", settings.rulesetHours * 3600)
        if (geoipPath != null) line("geoip-database = " + geoipPath)
        line("")

        line("[Proxy]")
        // Nodes of type "unavailable" are left out here and rendered below as REJECT-only select
        // groups, so rules naming them still point at a defined entry.
        proxies.filter { it.type != "unavailable" }.forEach { line(proxyLine(it)) }
        line("")

        line("[Proxy Group]")
        // 不可用节点：渲染为只含 REJECT 的 select 组。
        proxies.filter { it.type == "unavailable" }.forEach { line("${it.name} = select, REJECT") }
        groups.forEach { line(groupLine(it)) }
        line("")

        line("[Rule]")
        // API hosts are pinned to the default group ahead of all managed rules, so no custom or
        // built-in rule can route them elsewhere.
        apiProxyHosts.forEach { line("DOMAIN,$it,${quote(defaultGroup)}") }
        // 受管规则经 effectiveRules 展开：非 FINAL 规则 → DNS 依赖的 RULE-SET → FINAL。
        effectiveRules(managedRules(proxies, groups, defaultGroup, routingMode, userRules, settings), settings.dns).forEach(::line)
        line("")

        // DNS 相关段落由 DnsRouting 生成。
        append(settings.dns.sections(defaultGroup, groups.map { it.name }.toSet())); line("")

        // The TUN section is always written disabled; address6 and dns6 appear only when
        // settings.carriesIpv6 is true.
        line("[TUN]")
        flag("enable", false) // 默认关。
        kv("address", settings.tunAddress)
        kv("dns", settings.tunDns)
        flag("auto-route", settings.autoRoute)
        kv("fake-ip", settings.fakeIp)
        kv("fake-ip-range", settings.fakeIpRange)
        line("mtu = " + settings.mtu)
        kv("ipv6", settings.tunIpv6)
        // IPv6 隧道额外写入 address6/dns6。
        if (settings.carriesIpv6) {
            kv("address6", settings.tunAddress6)
            kv("dns6", settings.tunDns6)
        }
    }

    /**
     * 生效规则行：非 FINAL 规则 → DNS 规则依赖但尚未加载的 RULE-SET（目标取 FINAL 的目标，缺省 DIRECT）→ FINAL。
     */
    fun effectiveRules(traffic: List<ManagedRule>, dns: DnsRouting): List<String> {
        // This is the last FINAL rule's effective line, or null if there is none or addRule
        // dropped it. Its text after the first comma becomes the target of injected DNS rule sets,
        // so "FINAL,Proxy" gives "Proxy".
        val builtinFinal = traffic.lastOrNull { it.final }?.effective
        // Non-final rules keep their order, and entries whose effective line is null disappear
        // here.
        val userRules = traffic.filter { !it.final }.mapNotNull { it.effective }
        // Only DNS rule values that are keys of dnsRuleSets get injected, each at most once. Names
        // already loaded by a traffic rule are skipped, using ruleSetName for the comparison.
        val dnsExtra = dns.rules.asSequence()
            .filter { it.type == "RULE-SET" }
            .map { it.value }
            .distinct()
            // 已由规则加载的 RULE-SET 不再重复注入。
            .filterNot { it in userRules.mapNotNull(::ruleSetName).toSet() }
            .mapNotNull { dnsRuleSets[it] }
            .map { "RULE-SET,$RULE_BASE/$it.list,${builtinFinal?.substringAfter(',') ?: T_DIRECT}" }
            .toList()
        // FINAL comes last so the injected rule sets are still reachable before the catch-all.
        return userRules + dnsExtra + listOfNotNull(builtinFinal)
    }

    /** 规则行 → RULE-SET 名（非 RULE-SET 返回 null），用于与 dnsRuleSets 比对避免重复注入。 */
    fun ruleSetName(line: String): String? {
        // Trace: "RULE-SET,x/China/China_Domain.list?v=2,DIRECT" takes the second field, drops
        // "?v=2", keeps "China_Domain.list" and strips the extension, giving "China_Domain".
        if (!line.substringBefore(',').trim().equals("RULE-SET", ignoreCase = true)) return null
        return line.substringAfter(',').substringBefore(',').trim()
            .substringBefore('?').substringAfterLast('/').substringBeforeLast('.')
    }

    /**
     * 受管规则：自定义规则 → 用户屏蔽/直连/代理域名 → 按路由模式启用的内置规则，
     * 按 [RuleLayout.order] 排序后追加 FINAL。
     */
    fun managedRules(
        proxies: List<ProxyNode>,
        groups: List<ProxyGroupDef>,
        defaultGroup: String,
        routingMode: String,
        user: UserRules,
        settings: VeloSettings.Snapshot,
    ): List<ManagedRule> {
        // 组名按需加引号。
        fun q(g: String) = quote(g)

        // Rules are kept in insertion order until sorting. Every rule not removed by the layout is
        // added, including those whose effective line ends up null.
        val pending = mutableListOf<ManagedRule>()
        // 合法目标：DIRECT/REJECT、节点名与组名。
        val profileGroups = (listOf("DIRECT", "REJECT") + proxies.map { it.name } + groups.map { it.name }).toSet()

        // 自定义规则。
        val layout = settings.ruleLayout
        // Custom rules are flagged isCustom, so addRule drops them when their target is unknown
        // instead of keeping the raw line.
        layout.custom.forEach { addRule(layout, q(defaultGroup), profileGroups, pending, it.id, it.line, true) }

        // 用户屏蔽/直连/代理域名。
        user.blocked.distinct().forEach { addRule(layout, q(defaultGroup), profileGroups, pending, "blocked:$it", "DOMAIN-SUFFIX,$it,REJECT") }
        // Ids such as "direct:<domain>" let the layout remove, override or reorder one domain
        // entry.
        user.direct.distinct().forEach { addRule(layout, q(defaultGroup), profileGroups, pending, "direct:$it", "DOMAIN-SUFFIX,$it,DIRECT") }
        user.proxy.distinct().forEach { addRule(layout, q(defaultGroup), profileGroups, pending, "proxy:$it", "DOMAIN-SUFFIX,$it,${q(defaultGroup)}") }

        // 内置规则：局域网直连与大陆规则集按路由模式启用。
        val useMainland = routingMode in
            listOf(ERoutingMode.BYPASS_MAINLAND.value, ERoutingMode.BYPASS_LAN_MAINLAND.value)
        // The LAN rule is added only in the two bypass-LAN modes, and the rule sets only in the
        // two bypass-mainland modes.
        if (routingMode in listOf(ERoutingMode.BYPASS_LAN.value, ERoutingMode.BYPASS_LAN_MAINLAND.value)) {
            addRule(layout, q(defaultGroup), profileGroups, pending, "", "RULE-SET,LAN,DIRECT,no-resolve")
        }
        if (useMainland) {
            // Built-in ids leave out the target field, so a layout entry still matches when the
            // resolved group changes.
            mainlandRules(groups, q(defaultGroup), settings).forEach { ln ->
                addRule(layout, q(defaultGroup), profileGroups, pending, "builtin:${ln.substringBeforeLast(',')}", ln)
            }
        }

        // Each id maps to its position in layout.order; a repeated id keeps its last position.
        val orderIndex = mutableMapOf<String, Int>()
        layout.order.forEachIndexed { i, id -> orderIndex[id] = i }

        // 按 order 排序，未列出的排最后；FINAL 恒在末尾。
        val finalMatch = "FINAL," + if (routingMode == ERoutingMode.GLOBAL_DIRECT.value) T_DIRECT else q(defaultGroup)
        // sortBy is stable, so rules missing from the order keep their insertion order after the
        // listed ones.
        if (pending.size > 1) pending.sortBy { orderIndex[it.id] ?: Int.MAX_VALUE }
        // FINAL is added after sorting so it is always last. It targets DIRECT in global-direct
        // mode and the default group otherwise, and it still passes through the layout's removal
        // and override checks.
        addRule(layout, q(defaultGroup), profileGroups, pending, "final", finalMatch)
        return pending
    }

    /**
     * Appends one ManagedRule holding the possibly overridden raw line and its effective line, or
     * null when the target cannot be used.
     */
    private fun addRule(
        layout: RuleLayout,
        quotedDefault: String,
        profileGroups: Set<String>,
        pending: MutableList<ManagedRule>,
        id: String,
        originRaw: String,
        isCustom: Boolean = false,
    ) {
        // A removed id adds no entry at all, unlike an invalid target, which adds an entry with a
        // null effective line.
        if (id in layout.removed) return
        // 有覆写时整行替换。
        val raw = layout.overrides[id] ?: originRaw
        val fields = raw.split(",").map { it.trim() }.toMutableList()
        val noResolve = fields.last().equals("no-resolve", true)
        val targetIndex = fields.lastIndex - (if (noResolve) 1 else 0)
        val last = fields.getOrNull(targetIndex)?.trim()
        // At least three fields are required (two for FINAL); shorter lines get a null effective
        // line.
        val out = if (targetIndex >= (if (id == "final") 1 else 2)) {
            when {
                // PROXY 展开为默认组。
                last.equals("PROXY", true) -> { fields[targetIndex] = quotedDefault; fields.joinToString(",") }
                // 目标合法，或既非覆写也非自定义规则：保留原行。
                last in profileGroups || (layout.overrides[id] == null && !isCustom) -> raw
                // FINAL 目标失效时回落默认组。
                id == "final" -> "FINAL,$quotedDefault"
                // 其余失效目标丢弃。
                else -> null
            }
        } else null
        // raw records the override text when one exists, not originRaw.
        pending.add(ManagedRule(id, raw, out, isCustom))
    }

    /** 内置规则集行：目标按组名匹配（不区分大小写），组缺失时按回落目标。 */
    private fun mainlandRules(groups: List<ProxyGroupDef>, quotedDefault: String, settings: VeloSettings.Snapshot): List<String> {
        // Lowercased keys let rule-set group names match regardless of case.
        val byName = groups.associateBy { it.name.lowercase() }
        // "Youtube" matches a group named "YouTube" and uses that group's quoted name. Without a
        // match, fallback T_PROXY gives the default group and anything else gives DIRECT.
        fun target(name: String, fallback: String): String = when {
            name == T_DIRECT -> T_DIRECT
            name == T_PROXY -> quotedDefault
            else -> byName[name.lowercase()]?.let { quote(it.name) } ?: if (fallback == T_PROXY) quotedDefault else T_DIRECT
        }
        // Produces one line per RULE_SETS entry, in list order.
        val out = RULE_SETS.map { (path, name, fallback) -> "RULE-SET,$RULE_BASE/$path.list,${target(name, fallback)}" }
        // geoipCnDirect 开启时追加一条规则。
        return out + if (settings.geoipCnDirect) listOf("GEOIP,CN,DIRECT") else emptyList()
    }

    /**
     * Members named "PASS" are skipped, and the group name itself is not quoted. A url-test group
     * "Auto" with A and B renders as "Auto = url-test, A, B, interval=600, tolerance=100,
     * timeout=3000, max-failed-times=3, lazy=true".
     */
    private fun groupLine(g: ProxyGroupDef): String {
        val parts = arrayListOf(g.type)
        g.proxies.filter { it != "PASS" }.forEach { parts.add(quote(it)) }
        if (g.type == "url-test" || g.type == "fallback" || g.type == "load-balance") {
            parts.add("interval=600"); if (g.type == "url-test") parts.add("tolerance=100")
            parts.add("timeout=3000"); parts.add("max-failed-times=3"); parts.add("lazy=true")
        }
        return "${g.name} = ${parts.joinToString(", ")}"
    }

    fun proxyLine(p: ProxyNode): String {
        // The line opens with "name = type", then the server (empty when null), then the port.
        val parts = arrayListOf("${p.name} = ${p.type}", p.server.orEmpty(), p.port.toString())
        // Null or empty values are skipped; only username and password go through quoteCredential.
        fun kv(k: String, v: Any?) {
            val s = v?.toString()
            // 空值跳过；username/password 按需加引号。
            if (!s.isNullOrEmpty()) parts.add("$k=${if (k == "username" || k == "password") quoteCredential(s) else s}")
        }

        // 节点自带参数时原样输出，仅追加 underlying-proxy。
        p.localParameters?.let { lp ->
            lp.forEach { (k, v) -> parts.add("$k=${quoteCredential(v)}") }
            // This branch returns early, so type-specific options and udp=false are never added
            // for nodes with localParameters.
            p.underlyingProxy?.let { parts.add("underlying-proxy=${quote(it)}") }
            return parts.joinToString(", ")
        }

        // Any other type gets only the header plus underlying-proxy and udp.
        when (p.type) {
            "ss" -> {
                kv("cipher", p.cipher?.lowercase()); kv("password", p.password)
            }
            "vless" -> vless(p, ::kv, parts)
            "trojan" -> { kv("password", p.password); tls(p, p.sni, ::kv); ws(p, ::kv) }
            "socks5" -> { kv("username", p.username); kv("password", p.password) }
            "mieru" -> { kv("username", p.username); kv("password", p.password); kv("transport", "TCP"); kv("traffic-pattern", p.trafficPattern) }
            "masque" -> masque(p, ::kv)
            "anytls" -> { kv("password", p.password); tls(p, p.sni, ::kv) }
        }
        p.underlyingProxy?.let { kv("underlying-proxy", quote(it)) }
        // udp=false is written only when udp is explicitly false; null writes nothing.
        if (p.udp == false) parts.add("udp=false")
        return parts.joinToString(", ")
    }

    private fun tls(p: ProxyNode, sni: String?, kv: (String, Any?) -> Unit) {
        kv("sni", sni)
        kv("fingerprint", p.clientFingerprint ?: "chrome")
        // An alpn list ["h2","http/1.1"] becomes alpn="h2,http/1.1" with the quotes included.
        p.alpn?.takeIf { it.isNotEmpty() }?.let { kv("alpn", "\"${it.joinToString(",")}\"") }
        if (p.skipCertVerify == true) kv("insecure", true)
        kv("ech-config", p.echOpts?.config)
    }

    private fun ws(p: ProxyNode, kv: (String, Any?) -> Unit) {
        // Only ws nodes get these keys; the path defaults to "/" and the host comes from the
        // "Host" header entry.
        if (p.network != "ws") return
        kv("network", "ws")
        kv("ws-path", p.wsOpts?.path ?: "/")
        kv("ws-host", p.wsOpts?.headers?.get("Host"))
    }

    private fun vless(p: ProxyNode, kv: (String, Any?) -> Unit, parts: List<String>) {
        kv("uuid", p.uuid)
        kv("flow", p.flow)
        val reality = p.realityOpts
        // Reality takes precedence over the tls flag and reads serverName rather than sni.
        if (reality != null) {
            kv("tls", true); kv("reality", true)
            kv("sni", p.serverName)
            kv("public-key", reality.publicKey)
            kv("short-id", reality.shortId)
            kv("fingerprint", p.clientFingerprint ?: "chrome")
        } else if (p.tls == true) {
            kv("tls", true); tls(p, p.serverName, kv)
        } else {
            kv("tls", false)
        }
        ws(p, kv)
        val x = p.xhttpOpts
        // xhttp path defaults to "/" and mode to "auto"; reuse keys get the "xhttp-" prefix.
        if (p.network == "xhttp") {
            kv("network", "xhttp"); kv("xhttp-path", x?.path ?: "/"); kv("xhttp-host", x?.host)
            kv("xhttp-mode", x?.mode ?: "auto")
            x?.reuseSettings?.let { reuse("xhttp-", it, kv) }
            x?.downloadSettings?.let { download(it, kv) }
        }
    }

    /**
     * Replaces =, comma and double quote with underscores, collapses whitespace and trims: `HK, 01
     * = "x"` becomes `HK_ 01 _ _x_`.
     */
    fun safeNodeName(name: String): String =
        name.replace(Regex("[=,\"]"), "_").replace(Regex("\\s+"), " ").trim()

    /** XHTTP 复用参数，键名带前缀。 */
    internal fun reuse(prefix: String, r: XhttpReuseSettings, kv: (String, Any?) -> Unit) {
        // With prefix "xhttp-" the first key is "xhttp-mux-concurrency".
        kv("${prefix}mux-concurrency", r.maxConcurrency); kv("${prefix}mux-connections", r.maxConnections)
        kv("${prefix}mux-reuse-times", r.cMaxReuseTimes); kv("${prefix}mux-request-times", r.hMaxRequestTimes)
        kv("${prefix}mux-reusable-secs", r.hMaxReusableSecs); kv("${prefix}keepalive", r.hKeepAlivePeriod)
    }

    internal fun download(d: XhttpDownloadSettings, kv: (String, Any?) -> Unit) {
        kv("download-server", d.server); kv("download-port", d.port)
        // Download-side reality replaces the download-tls key.
        d.realityOpts?.let { kv("download-reality", true); kv("download-public-key", it.publicKey); kv("download-short-id", it.shortId) }
            ?: kv("download-tls", d.tls)
        kv("download-sni", d.serverName); kv("download-fingerprint", d.clientFingerprint)
        d.alpn?.takeIf { it.isNotEmpty() }?.let { kv("download-alpn", "\"${it.joinToString(",")}\"") }
        if (d.skipCertVerify == true) kv("download-insecure", true)
        kv("download-xhttp-path", d.path); kv("download-xhttp-host", d.host)
        d.reuseSettings?.let { reuse("download-xhttp-", it, kv) }
    }

    private fun masque(p: ProxyNode, kv: (String, Any?) -> Unit) {
        val flow = p.masqueMode == "flow"
        // 非 flow 模式且 network 为空时不输出端口跳跃。
        val quic = flow || p.network != ""
        // Outside flow mode, empty mode and transport values are dropped by kv, so only path is
        // written.
        if (flow) kv("mode", "flow") else { kv("mode", ""); kv("transport", ""); kv("path", p.path) }
        kv("username", p.username); kv("password", p.password)
        kv("sni", p.sni)
        if (p.skipCertVerify == true) kv("insecure", true)
        // Port 443 with ports "1000-2000" gives port-hopping="443,1000-2000".
        if (quic && !p.ports.isNullOrBlank()) kv("port-hopping", "\"${p.port},${p.ports}\"")
        kv("ech-config", p.echOpts?.config)
    }

    // 去掉双引号；含特定字符时整体加引号。
    fun quote(name: String): String {
        // `a"b,c` becomes `"ab,c"`: inner quotes are removed first, then the comma triggers
        // quoting.
        val safe = name.replace("\"", "")
        return if (safe.any { it in ",=#;" }) "\"$safe\"" else safe
    }

    /**
     * " pw" and "p;w" get wrapped in double quotes; "a\"b" is returned unchanged because it
     * already contains a quote.
     */
    private fun quoteCredential(value: String): String =
        // 已含引号，或无首尾空白且不含 , # ; 时原样返回，否则加双引号。
        if (value.contains('"') || (value.trim() == value && value.none { it in ",#;" })) value else "\"$value\""
}
