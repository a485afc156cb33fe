package com.network.naiyou.app.dto

/**
 * Protocol of a stored server. The outbound of a server carries the lowercase name as its
 * protocol ("vmess", "vless", ...), which the config renderers compare ignoring case. CUSTOM
 * servers hold a full config instead of a single outbound.
 */
enum class EConfigType {
    VMESS,
    VLESS,
    SHADOWSOCKS,
    TROJAN,
    ANYTLS,
    SOCKS,
    MASQUE,
    MIERU,
    CUSTOM,
}
