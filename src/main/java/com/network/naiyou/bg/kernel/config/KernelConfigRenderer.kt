/*
 * Builds the Velo kernel config and the node-panel topology from the saved server list, local
 * proxy profiles and the effective policy. render converts each server outbound into a ProxyNode
 * through convert and transport, then adds local profiles, binds their fronts and builds chains.
 * It then resolves policy groups, adds a local-profile group, resolves proxy fronts and finally
 * calls VeloConfRenderer.build. One usedNames set is threaded through every naming step and
 * through the renderChain and resolveProxyFronts callbacks, so node, group, hop and copy names
 * never collide. Settings come from the lazily opened SETTING store, and the selection comes from
 * the MAIN store.
 */
package com.network.naiyou.bg.kernel.config

import android.content.Context
import com.network.naiyou.app.dto.EConfigType
import com.network.naiyou.app.dto.ERoutingMode
import com.network.naiyou.app.dto.V2rayConfig as OutboundConfig
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.util.NodeMetaStore
import com.network.naiyou.app.util.PolicyManager
import com.network.naiyou.app.util.Utils
import com.network.naiyou.bg.kernel.velo.LocalProxyProfiles
import com.network.naiyou.bg.kernel.velo.ManagedRule
import com.network.naiyou.bg.kernel.velo.VeloConfRenderer
import com.network.naiyou.bg.kernel.velo.VeloGeo
import com.network.naiyou.bg.kernel.velo.VeloNodeSupport
import com.network.naiyou.bg.kernel.velo.VeloSettings
import com.network.naiyou.bg.kernel.velo.renderChain
import com.network.naiyou.bg.kernel.velo.resolveProxyFronts
import com.tencent.mmkv.MMKV

/**
 * 把服务器配置、本地配置与路由模式渲染成 Velo 内核配置，并给出节点面板所需的拓扑与映射。
 */
object KernelConfigRenderer {

    /**
     * 渲染结果：
     * - [conf]       Velo 内核配置文本；forDisplay 时为空串。
     * - [guidToName] 服务器 GUID / 本地配置 id → 节点名（经安全化与同名去重）。
     *                多跳链的中间节点是渲染时合成的，不在表内。
     * - [selectedName] 当前选中节点名；选中项不可用时取首个节点。
     */
    data class Result(
        val conf: String,
        val guidToName: Map<String, String>,
        val selectedName: String?,
        // 顶层节点（不含链中间跳）。
        val proxies: List<ProxyNode> = emptyList(),
        val groups: List<ProxyGroupDef> = emptyList(),
        // 默认出口组名（groups 中某组）。
        val defaultGroup: String = GROUP_DEFAULT,
        // 手动选择组名，可能为空。
        val manualGroup: String? = null,
        // 展示顺序与初始折叠的组。
        val displayGroups: List<String> = emptyList(),
        val initiallyCollapsed: Set<String> = emptySet(),
        // 节点引用（订阅 ref / 本地配置 id）→ 节点名。
        val hopChoices: Map<String, String> = emptyMap(),
        // 前置代理解析产生的组副本映射。
        val groupCopies: Map<String, String> = emptyMap(),
        // 前置代理解析产生的私有子组，与 groups 一同写入配置。
        val privateGroups: List<ProxyGroupDef> = emptyList(),
        // 路由模式为全局代理时为 true。
        val globalMode: Boolean = false,
        // 全局选中节点的 guid（见 [MmkvManager.globalGuid]）。
        val globalGuid: String? = null,
        // 本地配置组名；没有可用本地节点时为 null。
        val localGroup: String? = null,
    ) {
        /** GLOBAL 组；缺失时由可用节点合成。 */
        val globalGroup: ProxyGroupDef
            get() = groups.firstOrNull { it.name == GLOBAL } ?: ProxyGroupDef(
                GLOBAL,
                "select",
                proxies.filter { it.type != "unavailable" }.map { it.name },
            )

        /** 出口组：非全局模式取默认组，全局模式取 GLOBAL 组。 */
        val outletGroup: ProxyGroupDef?
            get() = if (!globalMode) groups.firstOrNull { it.name == defaultGroup } else globalGroup

        /** GLOBAL 组当前成员：优先 [globalGuid] 对应的节点名，其次 [selectedName]，再取首个。 */
        val globalMember: String?
            get() { val members = globalGroup.proxies
                // globalGuid is first looked up in guidToName; an unmapped value is kept as is and
                // then tested as a name. It is used only if it is a member of the GLOBAL group.
                // For example, guid g1 maps to HK, and if HK is not in the group, selectedName is
                // tried next, then the group's first member.
                return globalGuid?.let { guidToName[it] ?: it }?.takeIf { it in members }
                    ?: selectedName?.takeIf { it in members } ?: members.firstOrNull() }
    }

    /** 内置顶层组名。 */
    const val GROUP_DEFAULT = "默认"
    /**
     * These two names, together with DIRECT, REJECT and PASS, are added to usedNames before any
     * node, local-profile or hop name is assigned, so a local profile named 手动 becomes "手动 (2)".
     */
    const val GROUP_MANUAL = "手动"

    // forDisplay 为 true 时只计算拓扑与映射：不安装 geo 资源，也不生成内核配置。
    fun render(context: Context, forDisplay: Boolean = false): Result? {
        // Geo assets are copied only for a real render, so display-only calls skip that file work.
        if (!forDisplay) VeloGeo.installFromAssets(context)
        // The selected server is read from the MAIN store as a guid and is only mapped to a node
        // name once all nodes are known.
        val mainStorage = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
        val serverList = MmkvManager.decodeServerList()
        val selectedGuid = mainStorage.decodeString("SELECTED_SERVER")

        var selectedName: String? = null
        val nodes = mutableListOf<ProxyNode>()
        val guidToName = mutableMapOf<String, String>()
        // 已用名（全局去重）：从 GLOBAL 占位起步，节点、策略组、本地配置名逐个避让
        val usedNames = hashSetOf(KernelConfigRenderer.GLOBAL)
        // 当前生效的策略配置
        val cfg = PolicyManager.effective()
        // NodeMetaStore is keyed by node name, which is the server's remarks; metas maps guid → meta.
        val metaByName = NodeMetaStore.all()
        val metas = mutableMapOf<String, NodeMetaStore.NodeMeta>()
        // Keys are subscription refs or local profile ids, kept in insertion order. This map is
        // the pool that front binding, renderChain and hopChoices all read from.
        val nodeByRef = linkedMapOf<String, ProxyNode>()
        val presetGroupNames = cfg.groups?.map { it.name } ?: emptyList()
        // Group names are reserved before the server nodes are named, so a server whose remarks
        // equal a group or builtin name gets a suffix, as do local profiles, chain hops and 出口选择.
        usedNames += presetGroupNames
        val reservedGroupNames = listOf("DIRECT", "REJECT", "PASS", GROUP_DEFAULT, GROUP_MANUAL)
        usedNames += reservedGroupNames

        for (guid in serverList) {
            val cfgItem = MmkvManager.decodeServerConfig(guid) ?: continue
            metaByName[cfgItem.remarks]?.let { metas[guid] = it }
            // CUSTOM servers are skipped before conversion; convert would return null for them
            // anyway.
            if (cfgItem.configType == EConfigType.CUSTOM) continue

            val baseOut = cfgItem.proxyOutbound ?: continue

            // 节点名 = 本地 profile 名（remarks）；空时退到地址再退 guid。清洗后为安全名。
            val displayName = cfgItem.remarks.ifBlank { baseOut.serverAddress ?: "" }
                .ifBlank { guid }
            // If sanitizing leaves nothing, the guid is used, so every server gets a non-blank
            // base name.
            val safeBase = VeloConfRenderer.safeNodeName(displayName).ifBlank { guid }

            // 先试转换并检查内核是否支持，再分配唯一名。
            val probe = convert(safeBase, cfgItem.configType, baseOut)
                ?: continue
            // The probe uses the unreserved base name, so an unconvertible or unsupported server
            // never claims a name in usedNames. For example, if the first of two servers named HK
            // is unsupported, the second one still gets plain HK instead of "HK (2)".
            if (!VeloNodeSupport.supports(probe)) continue

            val name = uniqueName(safeBase, usedNames)
            // The node is converted a second time with the final unique name; only this result is
            // stored.
            val out = convert(name, cfgItem.configType, baseOut) ?: continue

            nodes.add(out)
            guidToName[guid] = name
            // The subscription ref is derived from the guid plus the optional meta id and becomes
            // the key that local profiles and chains refer to.
            nodeByRef[LocalProxyProfiles.subscriptionRef(guid, metas[guid]?.id)] = out
        }
        // Only subscription servers are listed here; local profiles are added to guidToName
        // afterwards and do not appear in nodeEntries.
        val nodeEntries = guidToName.map { (guid, name) -> PolicyResolver.NodeEntry(name, metas[guid]) }
        val localProfiles = LocalProxyProfiles.all()
        // The local group name is reserved before any profile name, so 本地 is claimed by the group
        // first.
        val localGroupName = if (localProfiles.isEmpty()) null else uniqueName("本地", usedNames)
        val localNameById = linkedMapOf<String, String>()
        // Every profile gets a name here, including chains and profiles with errors, so getValue
        // on localNameById cannot fail later.
        localProfiles.forEach { localNameById[it.id] = uniqueName(it.name, usedNames) }
        // Only non-chain profiles without an error become nodes; chains are built later from the
        // bound nodes.
        localProfiles.filter { it.type != "chain" && it.error() == null }.forEach { profile ->
            val name = localNameById.getValue(profile.id)
            val node = profile.node(name)
            nodes.add(node)
            nodeByRef[profile.id] = node
            guidToName[profile.id] = name
        }
        // The configured API front only counts if a profile with that id exists and is eligible;
        // otherwise configuredFrontName stays null.
        val configuredFront = LocalProxyProfiles.apiFront
        val configuredFrontProfile = localProfiles.firstOrNull {
            it.id == configuredFront && LocalProxyProfiles.eligibleApiFront(it)
        }
        val configuredFrontName = configuredFrontProfile?.let { localNameById[it.id] }
        val localById = localProfiles.associateBy { it.id }
        // Front names are taken from a snapshot made before rebinding, so a front still resolves
        // to a node name even if that node is marked unavailable in this loop.
        val frontNames = nodeByRef.mapValues { it.value.name }
        // The loop iterates over a copy because it writes replacement values back into nodeByRef.
        nodeByRef.toMap().forEach { (id, node) ->
            val profile = localById[id]
            // Subscription nodes use the global API front. Local profiles use their own front,
            // where group:X yields the group name X unchecked and any other value is looked up as
            // a node ref.
            val configuredName = when {
                profile == null -> configuredFrontName
                profile.front == null -> null
                profile.front.startsWith("group:") -> profile.front.removePrefix("group:")
                else -> frontNames[profile.front]
            }
            // A subscription node is bound when no API front is configured or when that front
            // resolved to a name. A local profile is bound when it has no front or when its front
            // resolved. An unbound entry keeps its name but becomes an unavailable placeholder.
            // For example, if apiFront points to an ineligible profile, every subscription node
            // becomes unavailable.
            val bound = (profile?.front == null && (profile != null || configuredFront == null)) || configuredName != null
            nodeByRef[id] = if (bound) node.copy(underlyingProxy = configuredName) else ProxyNode(node.name, "unavailable")
        }
        val boundByName = nodeByRef.values.associateBy { it.name }
        // The rebinding is copied into nodes by name, so both collections hold the same bound node
        // objects.
        nodes.indices.forEach { i -> nodes[i] = boundByName[nodes[i].name] ?: nodes[i] }
        val chainNodes = mutableListOf<ProxyNode>()
        localProfiles.filter { it.type == "chain" }.forEach { profile ->
            val name = localNameById.getValue(profile.id)
            // renderChain receives the bound pool and a namer that shares usedNames. The last
            // element it returns is the chain's own node, and the earlier elements are synthesized
            // intermediate hops.
            val built = renderChain(profile, name, nodeByRef) { base -> uniqueName(base, usedNames) }
            chainNodes += built.dropLast(1)
            // If a chain builds nothing, it still appears under its name as an unavailable
            // placeholder.
            nodes += built.lastOrNull() ?: ProxyNode(name, "unavailable")
            guidToName[profile.id] = name
        }

        // Without any node there is nothing to route through, so neither a config nor a display
        // result is produced.
        if (nodes.isEmpty()) return null

        // The selected guid may also be a local profile id, because guidToName holds those too. If
        // it is unknown or missing, the first node is used.
        selectedName = selectedGuid?.let { guidToName[it] }
            ?: nodes.first().name

        // This map becomes hopChoices: each ref maps to its node name after binding, including the
        // names of placeholders.
        val nameMap = nodeByRef.mapValues { it.value.name }

        val routingMode = routingMode()
        val isLogin = CacheUtil.isLogin()
        // Proxy sharing needs both login and the preference to be on.
        val sharing = isLogin && settings.decodeBool("pref_proxy_sharing_enabled")
        val socksPort = Utils.parseInt(settings.decodeString("pref_socks_port"), 10808)
        // If no subscription servers exist, the resolver receives every node without metadata, so
        // policies can still be built from local nodes.
        val nodeEntriesForResolver = nodeEntries.ifEmpty { nodes.map { PolicyResolver.NodeEntry(it.name, null) } }
        // This keeps only local profiles that produced a node or chain; profiles with errors are
        // excluded.
        val usableNames = localNameById.filterKeys { guidToName.containsKey(it) }
        // The effective policy is tried first and the builtin policy second; if both fail, render
        // returns null.
        var policy = PolicyResolver.resolve(cfg, nodeEntriesForResolver, usableNames)
            ?: PolicyResolver.resolve(PolicyManager.builtin(), nodeEntriesForResolver, usableNames)
            ?: return null

        // ===== 本地配置组 =====
        val localMembers = localProfiles.mapNotNull { guidToName[it.id] }
        // The local group is created only if at least one local profile produced a node or chain.
        val localGroup = localGroupName?.takeIf { localMembers.isNotEmpty() }
        if (localGroup != null) {
            val localDef = ProxyGroupDef(localGroup, "select", localMembers)
            // 把本地组加入默认组候选；默认组不是 select 时新建「出口选择」组包住默认组与本地组。
            val base = policy.groups.first { it.name == policy.defaultGroup }
            // If the default group is a select group, for example 默认 with [A, B], it becomes [A,
            // B, 本地]. Otherwise a new select group 出口选择 with [默认, 本地] is created, placed first,
            // and made the default.
            val augmented = if (base.type == "select") base.copy(proxies = base.proxies + localGroup) else {
                ProxyGroupDef(uniqueName("出口选择", usedNames), "select", listOf(base.name, localGroup))
            }
            val newGroups = if (augmented.name == base.name) policy.groups.map { if (it == base) augmented else it }
                else listOf(augmented) + policy.groups
            val newDisplay = policy.displayGroups.toMutableList().also { dl ->
                if (augmented.name != base.name) dl.add(0, augmented.name)
                // The local group is inserted right after the augmented group. If that group is
                // missing from the display list, indexOf returns -1 and the local group goes to
                // position 0.
                dl.add(dl.indexOf(augmented.name) + 1, localGroup)
            }
            // The local group definition is appended after all policy groups.
            policy = policy.copy(groups = newGroups + localDef, displayGroups = newDisplay, defaultGroup = augmented.name)
        }
        val currentGroupNames = policy.groups.map { it.name }.toSet()
        // This check runs after the local group is added, so group:本地 counts as valid. A profile
        // whose group front names an absent group is turned into an unavailable placeholder.
        val frontInvalid = localProfiles.filter {
            it.front?.startsWith("group:") == true &&
                it.front.removePrefix("group:") !in currentGroupNames
        }
        val invalidNames = frontInvalid.mapNotNull { localNameById[it.id] }.toSet()
        // Chain hops come before the top-level nodes in the list handed to front resolution.
        val resolvedNodes = (chainNodes + nodes).map { node ->
            if (node.name in invalidNames) ProxyNode(node.name, "unavailable") else node
        }
        // Front resolution may create group copies and private subgroups, and they are named
        // through the same usedNames set.
        val rendered = resolveProxyFronts(resolvedNodes, policy.groups) { base -> uniqueName(base, usedNames) }
        // These are the top-level node names; they filter out hop nodes from the displayed
        // proxies.
        val resolvedOwnNames = nodes.mapTo(hashSetOf()) { it.name }

        // forDisplay：只取 Result 拓扑/映射，不生成内核配置。
        val conf = if (forDisplay) "" else {
            // 策略组 + 前置代理解析出的私有子组。
            val cfgGroups = policy.groups + rendered.privateGroups
            // The LAN share port is considered only when logged in; veloLanShare may still return
            // null.
            val lanPort = if (isLogin) veloLanShare(socksPort) else null
            // 仅当 Country.mmdb 存在时传其路径。
            val geoipFile = VeloGeo.file(context, "Country.mmdb").takeIf { it.exists() }
            // The groups passed here include the private subgroups, while Result.groups holds only
            // the policy groups.
            VeloConfRenderer.build(
                rendered.nodes, cfgGroups, policy.defaultGroup, routingMode, sharing, socksPort, lanPort,
                geoipFile?.absolutePath, kernelLogLevel(), userRules(), VeloSettings.load(),
            )
        }
        // 展示用节点只取顶层节点（不含链中间跳），顺序随前置解析结果。
        return Result(conf, guidToName, selectedName, rendered.nodes.filter { it.name in resolvedOwnNames }, policy.groups, policy.defaultGroup, policy.manualGroup, policy.displayGroups,
            policy.initiallyCollapsed, nameMap, rendered.groupCopies, rendered.privateGroups,
            globalMode = routingMode == ERoutingMode.GLOBAL_PROXY.value,
            globalGuid = MmkvManager.globalGuid(), localGroup = localGroup)
    }

    /** 出站配置 → [ProxyNode]（不可转换则 null）。 */
    private fun convert(name: String, type: EConfigType, outbound: OutboundConfig.OutboundBean): ProxyNode? {
        // Without a server address or port, no node is produced for any protocol.
        val server = outbound.serverAddress ?: return null
        val port = outbound.serverPort ?: return null
        val st = outbound.streamSettings
        // TLS fields are read from tlsSettings first, then from realitySettings.
        val tls = st?.tlsSettings ?: st?.realitySettings
        val reality = st?.security.equals("reality", true)
        // reality and tls are compared ignoring case, but xtls only matches exactly.
        val tlsOn = st?.security.equals("tls", true) || reality || st?.security == "xtls"
        val sni = tls?.serverName?.takeIf { it.isNotBlank() }
        val skipVerify = tls?.allowInsecure == true
        val alpn = tls?.alpn?.takeIf { it.isNotEmpty() }
        val fp = tls?.fingerprint?.takeIf { it.isNotBlank() }
        val pbk = tls?.publicKey
        // ECH options come only from tlsSettings and are never set for reality.
        val ech = if (reality || st == null) null
                  else st.tlsSettings?.echConfigList?.let { EchOpts(config = it) }
        val (ws, grpc, h2, network, xhttp) = transport(st)
        // Reality options require a non-blank public key; supportX25519mlkem768 is true only on the
        // xhttp network and null otherwise.
        val realityOpts = if (reality && !pbk.isNullOrBlank()) {
            RealityOpts(publicKey = pbk, shortId = tls?.shortId ?: "",
                supportX25519mlkem768 = if (network == "xhttp") true else null)
        } else null

        // The when covers every EConfigType, and each branch returns null when its required user
        // or server entry is missing.
        return when (type) {
            EConfigType.ANYTLS -> {
                val srv = outbound.settings?.servers?.getOrNull(0) ?: return null
                val password = srv.password ?: return null
                ProxyNode(name, "anytls", server, port, udp = true, password = password,
                    echOpts = ech, sni = sni, skipCertVerify = skipVerify, alpn = alpn, clientFingerprint = fp)
            }
            EConfigType.TROJAN -> {
                val srv = outbound.settings?.servers?.getOrNull(0) ?: return null
                val password = srv.password ?: return null
                ProxyNode(name, "trojan", server, port, udp = true, password = password, echOpts = ech,
                    sni = sni, skipCertVerify = skipVerify, alpn = alpn, clientFingerprint = fp,
                    network = network, wsOpts = ws, grpcOpts = grpc)
            }
            EConfigType.VMESS -> {
                val u = outbound.settings?.vnext?.getOrNull(0)?.users?.getOrNull(0) ?: return null
                val aid = u.alterId ?: 0
                val cipher = u.security?.takeIf { it.isNotBlank() } ?: "auto"
                // For vmess and vless, certificate skipping and ECH are set only when TLS is on
                // and are left null otherwise.
                val skip = if (tlsOn) skipVerify else null
                val echRef = if (tlsOn) ech else null
                ProxyNode(name, "vmess", server, port, udp = true, uuid = u.id, cipher = cipher, alterId = aid,
                    echOpts = echRef, tls = tlsOn, serverName = sni, skipCertVerify = skip, clientFingerprint = fp,
                    network = network, wsOpts = ws, grpcOpts = grpc, h2Opts = h2)
            }
            EConfigType.VLESS -> {
                val u = outbound.settings?.vnext?.getOrNull(0)?.users?.getOrNull(0) ?: return null
                val flow = u.flow?.takeIf { it.isNotBlank() }
                val skip = if (tlsOn) skipVerify else null
                val echRef = if (tlsOn) ech else null
                ProxyNode(name, "vless", server, port, udp = true, uuid = u.id, flow = flow, echOpts = echRef,
                    tls = tlsOn, serverName = sni, skipCertVerify = skip, clientFingerprint = fp,
                    network = network, wsOpts = ws, grpcOpts = grpc, h2Opts = h2, xhttpOpts = xhttp,
                    realityOpts = realityOpts)
            }
            EConfigType.SHADOWSOCKS -> {
                val srv = outbound.settings?.servers?.getOrNull(0) ?: return null
                // Shadowsocks takes password and method as they are, with no null check.
                ProxyNode(name, "ss", server, port, udp = true, password = srv.password, cipher = srv.method)
            }
            EConfigType.SOCKS -> {
                val u = outbound.settings?.servers?.getOrNull(0)?.users?.getOrNull(0)
                val user = u?.user?.takeIf { it.isNotBlank() }
                val pass = u?.pass?.takeIf { it.isNotBlank() }
                // SOCKS credentials are optional; blank values become null and no server entry is
                // required.
                ProxyNode(name, "socks5", server, port, udp = true, password = pass, username = user)
            }
            // For masque, UDP is on unless explicitly false, and the mode defaults to ip.
            EConfigType.MASQUE -> {
                val srv = outbound.settings?.servers?.getOrNull(0) ?: return null
                val u = srv.users?.getOrNull(0) ?: return null
                // 跳跃端口仅在非 h2 网络下使用。
                ProxyNode(
                    name, "masque", server, port, udp = srv.udp != false, password = u.pass,
                    username = u.user, masqueMode = srv.masqueMode ?: "ip",
                    path = srv.path, echOpts = ech, ports = srv.takeIf { it.network != "h2" }?.hopPorts,
                    sni = sni, skipCertVerify = skipVerify, network = srv.network,
                )
            }
            EConfigType.MIERU -> {
                val srv = outbound.settings?.servers?.getOrNull(0) ?: return null
                val u = srv.users?.getOrNull(0) ?: return null
                // For mieru, UDP is on only when explicitly true, and the transport defaults to
                // TCP.
                ProxyNode(name, "mieru", server, port, udp = srv.udp == true, password = u.pass,
                    username = u.user, transport = srv.transport ?: "TCP", trafficPattern = srv.trafficPattern)
            }
            // CUSTOM servers have no kernel node.
            EConfigType.CUSTOM -> null
        }
    }

    /** 由 stream network 解析出的传输选项：(ws, grpc, h2, network, xhttp)。 */
    private data class Transport(
        val ws: WsOpts?,
        val grpc: GrpcOpts?,
        val h2: H2Opts?,
        val network: String?,
        val xhttp: XhttpOpts? = null,
    )

    private fun transport(streamSettings: OutboundConfig.OutboundBean.StreamSettingsBean?): Transport {
        /**
         * Without stream settings, every transport field is null, so the node uses plain TCP
         * defaults.
         */
        if (streamSettings == null) return Transport(null, null, null, null)
        // 仅识别 h2/http/ws/grpc/xhttp/splithttp，其余 network 返回全空 Transport。
        return when (streamSettings.network) {
            "h2", "http" -> {
                // http 与 h2 同样处理。
                val h = streamSettings.httpSettings
                // Both h2 and http are reported as the h2 network; blank host lists or paths
                // become null.
                Transport(null, null,
                    H2Opts(host = h?.host?.takeIf { it.isNotEmpty() },
                        path = h?.path?.takeIf { it.isNotBlank() }),
                    "h2")
            }
            "ws" -> {
                val w = streamSettings.wsSettings
                // A Host header map is built only from a non-blank host value.
                Transport(WsOpts(path = w?.path?.takeIf { it.isNotBlank() },
                    headers = w?.headers?.host?.takeIf { it.isNotBlank() }?.let { mapOf("Host" to it) }),
                    null, null, "ws")
            }
            "grpc" -> Transport(null, GrpcOpts(grpcServiceName = streamSettings.grpcSettings?.serviceName), null, "grpc")
            "xhttp", "splithttp" -> {
                val x = streamSettings.xhttpSettings
                // 模式缺省为 "auto"。
                val mode = x?.mode?.takeIf { it.isNotBlank() } ?: "auto"
                // The extra JSON supplies the reuse and download settings for the xhttp options.
                val xh = XhttpExtraParser.parse(x?.extraJson)
                Transport(null, null, null, "xhttp", XhttpOpts(
                    path = x?.path?.takeIf { it.isNotBlank() },
                    host = x?.host?.takeIf { it.isNotBlank() },
                    mode = mode,
                    reuseSettings = xh.reuse,
                    // stream-one 模式不带 download 设置。
                    downloadSettings = if (mode != "stream-one") xh.download else null,
                ))
            }
            else -> Transport(null, null, null, null)
        }
    }

    /**
     * 用户自定义规则：阻断 / 强制直连 / 强制代理的域名列表。
     */
    private fun userRules(): VeloConfRenderer.UserRules {
        // Each list is read from a comma-separated preference through userDomains.
        val blocked = userDomains("pref_v2ray_routing_blocked")
        val direct = userDomains("pref_v2ray_routing_direct")
        val proxyList = userDomains("pref_v2ray_routing_agent")
        return VeloConfRenderer.UserRules(blocked, direct, proxyList)
    }

    /** 受管规则列表，复用 [VeloConfRenderer] 的同一翻译逻辑。 */
    fun managedRules(display: Result?, snapshot: VeloSettings.Snapshot): List<ManagedRule> =
        VeloConfRenderer.managedRules(
            display?.proxies ?: emptyList(),
            display?.groups ?: emptyList(),
            display?.defaultGroup ?: KernelConfigRenderer.GROUP_DEFAULT,
            routingMode(), userRules(), snapshot,
        )

    /**
     * For example, " a.com, ,b.com" yields [a.com, b.com]; a missing key yields an empty list.
     */
    private fun userDomains(key: String): List<String> =
        settings.decodeString(key)?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * LAN 共享端口：开关开启、端口在 1024..65535 内且不与 SOCKS 端口冲突、且未开启鉴权时返回端口，
     * 否则返回 null。
     */
    private fun veloLanShare(socksPort: Int): Int? {
        // The LAN share port is returned only when the toggle is on, the port is in 1024..65535,
        // it differs from the SOCKS port and authentication is off. For example, port 10808 with
        // SOCKS on 10808 gives null.
        if (!settings.decodeBool("pref_lan_share_enabled")) return null
        val port = Utils.parseInt(settings.decodeString("pref_lan_share_port"), 27890)
        if (port !in 1024..65535 || port == socksPort) return null
        return if (settings.decodeBool("pref_lan_share_auth")) null else port
    }

    /**
     * If unset, the mode defaults to bypassing LAN and mainland addresses.
     */
    private fun routingMode(): String =
        settings.decodeString("pref_routing_mode") ?: ERoutingMode.BYPASS_LAN_MAINLAND.value

    /** 映射到内核 log-level（error/warning/info/debug/silent）。 */
    private fun kernelLogLevel(): String =
        when (settings.decodeString("pref_core_loglevel")) {
            "none" -> "silent"
            "error" -> "error"
            "warning" -> "warning"
            "info" -> "info"
            "debug", "trace" -> "debug" // trace 无细分 → 映射 debug
            else -> "error" // 默认 error
        }

    /**
     * The SETTING store is opened lazily in multi-process mode and shared by every settings reader
     * here.
     */
    private val settings: MMKV by lazy {
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
    }

    /** 在 [used] 中保证 [base] 不重名（撞则追加 " (n)"），登记并返回最终名。 */
    internal fun uniqueName(base: String, used: HashSet<String>): String {
        // The name is added only if it is free; otherwise suffixes from 2 upward are tried. For
        // example, with {HK, "HK (2)"} already used, the result is "HK (3)", which is then
        // registered.
        if (used.add(base)) return base
        var n = 2
        while (!used.add("$base ($n)")) n++
        return "$base ($n)"
    }

    /**
     * GLOBAL is placed in usedNames before any node is named, so no node or group can take this
     * name.
     */
    const val GLOBAL = "GLOBAL"
}
