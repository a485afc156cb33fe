/*
 * Decides from a ProxyNode's type, transport and cipher fields whether the Velo kernel can run it,
 * rejecting any type not listed.
 */
package com.network.naiyou.bg.kernel.velo

import com.network.naiyou.bg.kernel.config.ProxyNode

// Velo 内核支持的节点判定.
object VeloNodeSupport {
    // 支持的 AEAD 集(aes-gcm + chacha 家族 + 2022-blake3); 其余加密方式不支持
    private val SS_CIPHERS = setOf(
        "aes-128-gcm", "aes-192-gcm", "aes-256-gcm",
        "chacha20-ietf-poly1305", "chacha20-poly1305", "xchacha20-ietf-poly1305",
        "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm", "2022-blake3-chacha20-poly1305",
    )

    /**
     * E.g. vless over grpc → false, trojan with no network → true, ss "AES-256-GCM" is lowercased
     * and accepted, ss with a null cipher → false, mieru with a null transport → true.
     */
    fun supports(p: ProxyNode): Boolean = when (p.type) {
        "vless" -> p.network == null || p.network == "tcp" || p.network == "ws" || p.network == "xhttp"
        "trojan" -> p.network == null || p.network == "ws"
        "anytls" -> true
        "masque" -> true
        "socks5" -> true
        "ss" -> p.cipher?.lowercase() in SS_CIPHERS                // AEAD 集外不支持
        "mieru" -> p.transport != "UDP"                            // 仅 TCP
        else -> false                                              // 其余类型不支持
    }
}
