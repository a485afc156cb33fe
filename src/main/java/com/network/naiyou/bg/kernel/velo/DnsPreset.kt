/*
 * Fixed DNS presets with display titles; config() builds a DnsRouting, passing only the arguments
 * each preset needs.
 */
package com.network.naiyou.bg.kernel.velo

/** 预设（便捷入口）。 */
enum class DnsPreset(val title: String) {
    DOMESTIC("国内常用（推荐）"),
    ENCRYPTED("加密 DNS"),
    SPLIT("防 DNS 泄漏"),
    SYSTEM("系统 DNS");

    /**
     * The when is exhaustive, so adding a constant without a branch fails to compile.
     */
    fun config(): DnsRouting = when (this) {
        DOMESTIC -> DnsRouting(
            servers = "223.5.5.5, 119.29.29.29, system"
        )
        SYSTEM -> DnsRouting(
            servers = "system"
        )
        ENCRYPTED -> DnsRouting(
            encrypted = "https://dns.alidns.com/dns-query, https://doh.pub/dns-query",
        )
        // LAN and China_Domain resolve via default, while Global_Domain and the FINAL fallback use
        // the foreign group declared above.
        SPLIT -> DnsRouting(
            groups = listOf(
                DnsGroup("foreign", "https://dns.google/dns-query, https://cloudflare-dns.com/dns-query", null),
            ),
            rules = listOf(
                DnsRule("RULE-SET", "LAN", "default"),
                DnsRule("RULE-SET", "China_Domain", "default"),
                DnsRule("RULE-SET", "Global_Domain", "foreign"),
                DnsRule("FINAL", "", "foreign"),
            ),
        )
    }
}
