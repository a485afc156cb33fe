/*
 * Turns server Node records into ServerConfig objects and stores them in MMKV through MmkvManager.
 * createServerConfigFromNode is the single conversion step: it picks a protocol from node.type and
 * fills in the address, credentials and stream/TLS settings for that protocol. The three import
 * paths all go through it. testConfig saves a config under its remarks as the test server.
 * importAllNodes syncs the whole stored server list while keeping existing guids for nodes whose
 * names match. importConfig adds one server under a fresh guid and marks it as selected.
 */
package com.network.naiyou.app.util

import com.network.naiyou.app.dto.EConfigType
import com.network.naiyou.app.dto.ServerConfig
import com.network.naiyou.data.model.bean.Node
import com.tencent.mmkv.MMKV

object AngConfigManager {
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val serverRawStorage by lazy { MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE) }

    /**
     * Any type not listed becomes CUSTOM and gets only its remarks set, because none of the
     * protocol branches below match it. For "v2ray", VLESS is chosen only when node.vless equals
     * 1.
     */
    fun createServerConfigFromNode(node: Node): ServerConfig {
        val vpnProtocol: EConfigType = when (node.type) {
            "v2ray" -> if (node.vless == 1) EConfigType.VLESS else EConfigType.VMESS
            "trojan" -> EConfigType.TROJAN
            "shadowsocks" -> EConfigType.SHADOWSOCKS
            "anytls" -> EConfigType.ANYTLS
            else -> {
                EConfigType.CUSTOM
            }
        }
        val config = ServerConfig.create(vpnProtocol)
        config.remarks = node.name ?: ""
        if (vpnProtocol == EConfigType.VMESS) {
            val streamSettings = config.outboundBean?.streamSettings
            val vnext = config.outboundBean?.settings?.vnext?.get(0)
            vnext?.address = node.host
            vnext?.port = node.port
            vnext?.users?.get(0)?.id = node.uuid
            vnext?.users?.get(0)?.security = "auto"
            vnext?.users?.get(0)?.alterId = node.v2_alter_id
            val vmessTls = node.v2_tls.isNotEmpty()
            var isTls = false
            if (node.v2_tls.isNotEmpty()) {
                isTls = true
            }
            // For TLS VMess, the value returned by populateTransportSettings is passed as the
            // third argument of populateTlsSettings, the slot where other branches pass the SNI.
            // TLS is applied only when that value is not null.
            if (vmessTls) {
                val sni = node.sni
                val host = ""
                val path = ""
                val seed = ""
                val quicSecurity = ""
                val headerType = ""
                val quicKey = ""
                val mode = ""
                if (streamSettings != null) {
                    val transportConfig = streamSettings.populateTransportSettings(
                        node.v2_net,
                        host,
                        path,
                        seed,
                        quicSecurity,
                        headerType,
                        quicKey,
                        mode,
                        sni,
                    )
                    if (transportConfig != null) {
                        streamSettings.populateTlsSettings(
                            "tls",
                            false,
                            transportConfig,
                            null,
                            null,
                            null,
                            null,
                            null
                        )
                    }
                }
            } else {
                // Without v2_tls, the TLS settings are filled with an empty security value and an
                // empty SNI.
                streamSettings?.populateTlsSettings(
                    "",
                    isTls,
                    "",
                    null,
                    null,
                    null,
                    null,
                    null
                )
            }
        } else if (vpnProtocol == EConfigType.VLESS) {
            val streamSettings = config.outboundBean?.streamSettings
            val vnext = config.outboundBean?.settings?.vnext?.get(0)
            vnext?.address = node.host
            vnext?.port = node.port
            vnext?.users?.get(0)?.id = node.uuid
            vnext?.users?.get(0)?.security = "auto"
            vnext?.users?.get(0)?.alterId = node.v2_alter_id
            val isTls = node.v2_tls.isNotEmpty()
            val fingerprint = "chrome"
            val isReality = node.vless_pulkey.isNotEmpty()
            // A non-empty vless_pulkey marks the node as Reality, which sets encryption to "none"
            // and the flow to xtls-rprx-vision.
            if (isReality) {
                vnext?.users?.get(0)?.encryption = "none"
                vnext?.users?.get(0)?.flow = "xtls-rprx-vision"
            }
            // 仅在启用 tls 或 reality 时设置传输层和 tls 参数
            val needStream = isTls || isReality
            // With neither TLS nor Reality, the transport is left as created and the TLS settings
            // are filled with empty values. Otherwise the security is "reality", carrying the
            // public key, or "tls", in both cases with the v2_sni and the fixed chrome
            // fingerprint.
            if (needStream) {
                val sni = node.v2_sni
                streamSettings?.populateTransportSettings(
                    node.v2_net,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    sni
                )

                val realityPbk = node.vless_pulkey
                streamSettings?.populateTlsSettings(
                    if (isReality) "reality" else "tls",
                    false,
                    sni,
                    fingerprint,
                    null,
                    if (isReality) realityPbk else null,
                    null,
                    null,
                )
            } else {
                streamSettings?.populateTlsSettings(
                    "",
                    false,
                    "",
                    null,
                    null,
                    null,
                    null,
                    null
                )
            }
        } else if (vpnProtocol == EConfigType.SHADOWSOCKS) {
            val server = config.outboundBean?.settings?.servers?.get(0)
            server?.address = node.host
            server?.port = node.port
            server?.password = node.passwd
            // A null method is stored as an empty string, not null.
            server?.method = node.method ?: ""

        } else if (vpnProtocol == EConfigType.TROJAN) {
            val streamSettings = config.outboundBean?.streamSettings
            val server = config.outboundBean?.settings?.servers?.get(0)
            server?.address = node.host
            server?.port = node.port
            server?.password = node.passwd
            server?.method = ""
            // A non-empty sni sets a tcp transport with that SNI. In both branches the fingerprint
            // is copied from the tlsSettings that ServerConfig.create already produced, so any
            // default there is kept.
            if (node.sni.isNotEmpty()) {
                val sni = node.sni
                val host = ""
                val path = ""
                val seed = ""
                val quicSecurity = ""
                val headerType = ""
                val quicKey = ""
                val mode = ""
                val transportConfig = streamSettings?.populateTransportSettings(
                    "tcp",
                    host,
                    path,
                    seed,
                    quicSecurity,
                    headerType,
                    quicKey,
                    mode,
                    sni
                )
                val fingerprint =
                    streamSettings?.tlsSettings?.fingerprint
                transportConfig?.let {
                    streamSettings?.populateTlsSettings(
                        "tls",
                        false,
                        it,
                        fingerprint,
                        null,
                        null,
                        null,
                        null
                    )
                }

            } else {
                val fingerprint = streamSettings?.tlsSettings?.fingerprint
                streamSettings?.populateTlsSettings(
                    "tls",
                    false,
                    "",
                    fingerprint,
                    null,
                    null,
                    null,
                    null
                )
            }
        } else if (vpnProtocol == EConfigType.ANYTLS) {
            val streamSettings = config.outboundBean?.streamSettings
            val server = config.outboundBean?.settings?.servers?.get(0)
            server?.address = node.host
            server?.port = node.port
            server?.password = node.passwd
            server?.method = ""
            // Falls back to v2_sni when sni is empty. The result may still be empty when both
            // fields are blank.
            val sni = node.sni.ifEmpty { node.v2_sni }
            streamSettings?.populateTransportSettings(
                "tcp",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                sni
            )
            streamSettings?.populateTlsSettings("tls", false, sni, null, null, null, null, null)
        }
        return config
    }

    /**
     * Conversion or storage errors are printed and turned into a null return, so callers must
     * handle a missing config. The test config is stored under its remarks, so a later call with
     * the same name uses the same key.
     */
    fun testConfig(nodeModel: Node): ServerConfig? {
        return try {
            val config = createServerConfigFromNode(nodeModel)
            MmkvManager.encodeTestServerConfig(config.remarks, config)
            config
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 导入整份节点列表（Velo 路径的策略组要看到全部节点）：同名节点沿用原 guid，选中项因此不丢；
     * 列表里没有了的节点从节点列表移出。节点元数据（id、分组、标签）一并存进 [NodeMetaStore]，
     * 策略组按它们挑成员。返回节点列表或任一节点配置是否有变。
     */
    fun importAllNodes(nodes: List<Node>): Boolean {
        val oldList = MmkvManager.decodeServerList()
        // Maps each old guid by its decoded remarks. If two stored servers share a name, the later
        // guid in the list wins. Servers that cannot be decoded are grouped under a null key,
        // which no new name can match.
        val guidByName = oldList.associateBy { MmkvManager.decodeServerConfig(it)?.remarks }
        var changed = false
        // Nodes without a name or repeating an earlier name are skipped, like NodeMetaStore does.
        val newList = nodes.filter { !it.name.isNullOrBlank() }.distinctBy { it.name }.map { node ->
            val config = createServerConfigFromNode(node)
            val guid = guidByName[config.remarks] ?: Utils.getUuid()
            // A config is rewritten only when it differs (by !=) from what is already stored under
            // that guid, so unchanged nodes cause no write and do not set changed.
            if (MmkvManager.decodeServerConfig(guid) != config) {
                MmkvManager.encodeServerConfig(guid, config)
                changed = true
            }
            guid
        }
        // The list comparison depends on order, so the same servers in a new order still rewrite
        // the list and report a change.
        if (newList != oldList) {
            MmkvManager.encodeServerList(newList)
            changed = true
        }
        // The metadata store gets the unfiltered input list, so it handles blank or repeated names
        // itself.
        NodeMetaStore.save(nodes)
        return changed
    }

    /**
     * Every call creates a new guid, so importing the same node twice stores two separate servers.
     * The new server becomes SELECTED_SERVER in the main storage. The result is 0 on success and
     * -1 if conversion or storage throws.
     */
    fun importConfig(
        nodeModel: Node,
        uuid: String,
        removedSelectedServer: ServerConfig?
    ): Int {

        try {
            val config = createServerConfigFromNode(nodeModel)
            val guid = Utils.getUuid()
            MmkvManager.encodeServerConfig(guid, config)
            mainStorage?.encode("SELECTED_SERVER", guid)

            return 0
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }
    }
}
