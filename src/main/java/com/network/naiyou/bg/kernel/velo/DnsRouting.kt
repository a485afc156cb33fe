package com.network.naiyou.bg.kernel.velo

import java.net.InetAddress
import java.net.URI

/**
 * Split-DNS model for the generated velo-sm profile.
 *
 * The profile keeps global plain ([servers]) and encrypted ([encrypted]) DNS server lists, and adds
 * named groups, each optionally bound to an outbound, plus domain rules that route lookups to a group.
 */
data class DnsRouting(
    val servers: String = DOMESTIC,
    val encrypted: String = "",
    val bootstrap: String = "",
    val groups: List<DnsGroup> = emptyList(),
    val rules: List<DnsRule> = emptyList(),
) {

    /** Add a group (when [old] is null) or replace the group named [old]. */
    fun replaceGroup(old: String?, group: DnsGroup): DnsRouting {
        val updated = if (old == null) groups + group
        else groups.map { if (it.name == old) group else it }
        // A renamed group keeps any rules addressed to it.
        val rules = rules.map { if (it.target == old) it.copy(target = group.name) else it }
        return copy(groups = updated, rules = rules)
    }

    /**
     * Render the split-DNS sections: a `[DNS Server]` block listing groups (a group without an
     * outbound uses [defaultOutbound]) and a `[DNS Rule]` block with one line per rule.
     * [available] names the outbounds that exist in this profile; any other outbound becomes `REJECT`.
     * Returns an empty string when there are no groups and no rules.
     */
    fun sections(defaultOutbound: String, available: Set<String>): String {
        val sb = StringBuilder()
        if (groups.isNotEmpty()) {
            sb.appendLine("[DNS Server]")
            for (g in groups) {
                sb.append("${g.name} = ${g.servers}")
                // Only a null outbound falls back; an empty one gets no via clause even when
                // defaultOutbound is set.
                val out = g.outbound ?: defaultOutbound
                if (out.isNotEmpty()) sb.append(", via=${if (out in available) out else "REJECT"}")
                sb.appendLine()
            }
        }
        if (rules.isNotEmpty()) {
            sb.appendLine("[DNS Rule]")
            // Rules are written even with no groups, keeping list order.
            for (r in rules) sb.appendLine(r.line())
        }
        return sb.toString()
    }

    companion object {
        const val DOMESTIC = "223.5.5.5, 119.29.29.29"

        /** Rule types available for DNS rules. */
        val types = listOf("DOMAIN-SUFFIX", "DOMAIN", "DOMAIN-KEYWORD", "RULE-SET", "FINAL")

        /** Seed from the legacy single DNS server string, splitting out the HTTPS entries. */
        fun fromLegacy(servers: String, bootstrap: String): DnsRouting {
            val list = servers.split(',').map { it.trim() }
            // Entries keep their order, and blank entries land in the plain list.
            val encrypted = list.filter { it.startsWith("https://") }.joinToString(", ")
            val plain = list.filter { !it.startsWith("https://") }.joinToString(", ")
            return DnsRouting(
                servers = plain, encrypted = encrypted, bootstrap = bootstrap,
                groups = emptyList(), rules = emptyList(),
            )
        }

        /**
         * For example, "a, ,b," becomes "a, b".
         */
        fun normalize(s: String): String =
            s.split(',').map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ")

        fun validGroupName(name: String): Boolean {
            // "default" is reserved in any case; comma, '=' and brackets would break the rendered
            // lines.
            if (name.isEmpty() || name.equals("default", ignoreCase = true)) return false
            return name.none { it.isWhitespace() || it.isISOControl() || it in ",;#=[]\"" }
        }

        private fun literal(address: String): Boolean = when {
            // Limiting to hex digits, colons and dots means only address-shaped text reaches
            // getByName.
            address.contains(':') -> address.all { it in "0123456789abcdefABCDEF:." } &&
                runCatching { InetAddress.getByName(address) }.isSuccess
            else -> {
                val parts = address.split('.')
                parts.size == 4 && parts.all {
                    it.isNotEmpty() && it.all(Char::isDigit) && it.toIntOrNull() in 0..255
                }
            }
        }

        /**
         * Validate a comma-separated upstream list. Each entry is `system` (plain-only lists), a literal
         * IP, `udp://IP`, `tcp://IP`, or `https://host/path`. DoH-only entries require HTTPS; plain
         * DNS entries must be literal IPs so resolving them never itself needs DNS.
         */
        fun validUpstreams(input: String, dohOnly: Boolean = false, plainOnly: Boolean = false): Boolean =
            input.split(',').all { part ->
                val server = part.trim().ifEmpty { return false }
                if (server.any { it.isWhitespace() || it.isISOControl() || it in "#;\"\\" }) return false
                // && binds before ||, so "system" needs plainOnly and a bare literal needs
                // !dohOnly.
                if (plainOnly && server == "system" || !dohOnly && literal(server)) return@all true
                runCatching {
                    val absolute = if ("://" in server) server else "udp://$server"
                    val uri = URI(absolute)
                    // Brackets come off IPv6 hosts for literal(); each return false rejects the
                    // whole list.
                    val host = uri.host?.removeSurrounding("[", "]") ?: return false
                    // "host:" parses with port -1 and would otherwise pass.
                    if (uri.rawUserInfo != null || uri.rawAuthority.endsWith(":")) return false
                    if (uri.port != -1 && uri.port !in 1..65535) return false
                    when (uri.scheme) {
                        "https" -> !plainOnly
                        "udp", "tcp" -> !dohOnly && literal(host) && uri.path.isNullOrEmpty() && uri.query == null
                        else -> false
                    }
                }.getOrDefault(false)
            }

        /** True when every entry is an `https://` or `tcp://` upstream. */
        fun canProxy(input: String): Boolean = input.split(',').all {
            val u = it.trim()
            u.startsWith("https://") || u.startsWith("tcp://")
        }
    }
}
