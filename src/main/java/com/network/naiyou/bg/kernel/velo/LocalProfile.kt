/*
 * Holds one user-entered proxy profile, checks it with error(), and turns it into a ProxyNode with
 * node(). The parameters map, when set, replaces the separate credential and SNI fields. node()
 * starts from editableParameters() and adds fixed settings that depend on the protocol type.
 */
package com.network.naiyou.bg.kernel.velo

import com.network.naiyou.bg.kernel.config.ProxyNode

import java.util.UUID

data class LocalProfile(
  val id: String = "local:" + UUID.randomUUID().toString(),
  val name: String = "",
  val type: String = "socks5",
  val host: String = "",
  val port: Int = 1080,
  val username: String = "",
  val password: String = "",
  val sni: String = "",
  val cipher: String = "aes-128-gcm",
  val front: String? = null,
  val hops: List<String> = listOf(),
  val parameters: Map<String, String>? = null,
) {
  fun error(): String? {
    // A name passes only if it is non-blank, comes back unchanged from
    // VeloConfRenderer.safeNodeName, and does not start with "[".
    if (name.isBlank() || VeloConfRenderer.safeNodeName(name) != name || name.startsWith("[")) {
      return "请填写名称，并避开配置分隔符"
    }
    if (type == "chain") {
      // Chain profiles skip the host, port and protocol checks; for example, hops [a, a] fail as
      // duplicates, and [a] fails as too short.
      return if (hops.size < 2 || hops.distinct().size != hops.size) "请选择至少两个不同的节点" else null
    }
    if (!LocalProxyOptions.protocols.containsKey(type)) {
      return "不支持此协议"
    }
    if (host.isBlank() || !host.matches(Regex("[a-zA-Z0-9_.:%-]+"))) {
      return "请填写域名或 IP 地址"
    }
    if (port !in 1..65535) {
      return "端口范围为 1–65535"
    }
    return LocalProxyOptions.error(type, editableParameters())
  }

  /**
   * A non-null parameters map is returned as it is; otherwise a new map is built from the separate
   * fields.
   */
  fun editableParameters(): Map<String, String> =
    parameters ?: mutableMapOf<String, String>().also { out ->
      if (type == "ss") out["cipher"] = cipher
      // vless keeps the username under the "uuid" key instead of "username".
      if (username.isNotEmpty()) out[if (type == "vless") "uuid" else "username"] = username
      if (password.isNotEmpty()) out["password"] = password
      if (sni.isNotEmpty()) out["sni"] = sni
      if (type in listOf("anytls", "trojan")) out["fingerprint"] = "chrome"
    }

  fun node(renderedName: String): ProxyNode {
    val out = editableParameters().toMutableMap()
    when (type) {
      "vless" -> {
        out["tls"] = "true"
        out.putIfAbsent("fingerprint", "chrome")
        // The reality value is set only when a network parameter exists, and is derived from the
        // map by LocalVless.realityUplink.
        if (out.containsKey("network")) out["reality"] = LocalVless.realityUplink(out).toString()
      }
      "masque" -> {
        out["mode"] = "flow"
        out["transport"] = "h3"
      }
      "mieru" -> out["transport"] = "TCP"
    }
    // Semicolons in a masque port-hopping list become commas, so "1000;2000" becomes "1000,2000".
    if (type == "masque") out["port-hopping"]?.let { out["port-hopping"] = it.replace(';', ',') }
    // UDP follows an explicit "udp" parameter and otherwise defaults to on for every type except
    // "veil"; tls stays null unless the parameter is present.
    return ProxyNode(
      name = renderedName, type = type, server = host, port = port,
      udp = out["udp"]?.toBoolean() ?: (type != "veil"),
      tls = out["tls"]?.toBoolean(), network = out["network"],
      localParameters = out,
    )
  }
}
