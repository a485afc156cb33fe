/*
 * Turns pasted proxy text into new LocalProfile entries. The text is either share links or "name =
 * type, host, port, key=value" lines, and it may be wrapped in base64. parse unwraps the text,
 * walks it line by line and sends each line to uri or conf. Both of those end in make, which
 * checks the protocol and normalizes the options. parse then resolves front names to ids and drops
 * profiles whose local front chain loops or dangles. Every rejected line or profile adds one to
 * Result.skipped.
 */
package com.network.naiyou.bg.kernel.velo

import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import okio.ByteString.Companion.decodeBase64

object LocalProxyImport {
    data class Result(val added: List<LocalProfile>, val skipped: Int)
    /**
     * frontName is the raw underlying-proxy or dialer-proxy name, which still has to be resolved
     * to an id.
     */
    private data class Parsed(val profile: LocalProfile, val frontName: String?)
    // A literal '+' in links stays a '+' instead of turning into a space
    private fun decode(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    /**
     * Maps aliases to canonical protocol names; any other value is only lowercased.
     */
    private fun type(value: String): String = when (val lower = value.lowercase(Locale.ROOT)) {
        "shadowsocks" -> "ss"; "mierus" -> "mieru"; "hy2" -> "hysteria2"; "socks" -> "socks5"
        else -> lower
    }
    fun parse(text: String, existing: List<LocalProfile>, references: Map<String,String> = emptyMap()): Result {
        // Base64 is tried only when the text has no "://", '[' or ','; if decoding fails, the
        // trimmed text is used as is.
        val source = text.trim().let { if("://" in it || '[' in it || ',' in it) it else it.decodeBase64()?.utf8()?:it }
        // Seeding with existing names makes a new profile that repeats a name count as skipped;
        // section starts true, so lines before any header are parsed.
        val names = existing.mapTo(HashSet()) { it.name }; var section = true; var skipped = 0
        val parsed = source.lineSequence().mapNotNull { raw ->
            val line = raw.trim()
            // Any bracketed header switches sections, and only "[Proxy]" (any case) turns parsing
            // back on.
            if (line.startsWith('[') && line.endsWith(']')) { section = line.equals("[Proxy]", true); return@mapNotNull null }
            if (!section || line.isEmpty() || line.startsWith('#') || line.startsWith(';')) return@mapNotNull null
            // Lines with a scheme go to uri, all others to conf; a thrown exception, an error()
            // result or a repeated name counts one skip, and a name is reserved only after error()
            // passes.
            runCatching { if ("""^[A-Za-z0-9+.-]+://""".toRegex().containsMatchIn(line)) uri(line) else conf(line) }.getOrNull()?.takeIf { it.profile.error() == null && names.add(it.profile.name) }.also { if (it == null) skipped++ }
        }.toList()
        // Maps each name to its distinct ids; references contribute value as the name and key as
        // the id, so a name that ends up with two ids is ambiguous.
        val frontIds = (references.map { it.value to it.key } + (existing + parsed.map { it.profile }).map { it.name to it.id }).distinct().groupBy({ it.first }) { it.second }
        // A front name that is unknown or ambiguous (singleOrNull gives null) drops the profile
        // and counts a skip.
        val resolved = parsed.mapNotNull { p -> if (p.frontName == null) p.profile else frontIds[p.frontName]?.singleOrNull()?.let { p.profile.copy(front = it) }.also { if (it == null) skipped++ } }
        // associateBy keeps the last entry, so a new profile replaces an existing one with the
        // same id.
        val byId = (existing + resolved).associateBy { it.id }
        // Follow local fronts; a cycle, a missing front or a chain in between drops the profile
        val added = resolved.filter { first ->
            val seen = linkedSetOf<String>(); var item: LocalProfile? = first; var keep = false
            // Walks the front chain; it keeps the profile once it reaches a front that is not
            // "local:".
            do {
                val current = item ?: break
                val front = current.front
                if (front == null || !front.startsWith("local:")) { keep = true; break }
                // A revisited id means a cycle, so the walk stops with keep still false.
                if (!seen.add(current.id)) break
                item = byId[front]
            } while (item != null && item.type != "chain")
            keep
        }
        // Profiles dropped by the chain walk are added to the count of skipped lines.
        return Result(added, skipped + resolved.size - added.size)
    }
    private fun conf(line: String): Parsed {
        val name = line.substringBefore('=').trim().removeSurrounding("\"")
        // Splits on commas outside quotes, stops at '#' or ';' outside quotes, keeps quote
        // characters, and rejects unbalanced quotes.
        val fields = buildList { var quoted = false; val field = StringBuilder(); for (c in line.substringAfter('=', "")) {
            if (c == '"') { quoted = !quoted; field.append(c) } else if (!quoted && c in "#;") break else if (!quoted && c == ',') { add(field.toString().trim()); field.clear() } else field.append(c)
        }; require(!quoted); add(field.toString().trim()) }
        val options = LinkedHashMap<String,String>()
        // Fields after type, host and port must be key=value; keys are lowercased and a later
        // duplicate overwrites an earlier one.
        fields.drop(3).forEach { require('=' in it); options[it.substringBefore('=').trim().lowercase(Locale.ROOT)] = it.substringAfter('=').trim().removeSurrounding("\"") }
        // Example: "HK = socks5, h, 1080, username=u" gives name HK, socks5, host h, port 1080,
        // options {username=u}.
        return make(name, type(fields[0]), fields[1].removeSurrounding("\""), fields[2].toInt(), options)
    }
    private fun uri(line: String): Parsed {
        val type = type(line.substringBefore(':')); require(type in LocalProxyOptions.protocols)
        var value = URI(line); var userinfo: String? = null
        // Handles the ss form where everything before '#' is base64 of "userinfo@host:port";
        // lastIndexOf lets '@' appear inside the userinfo.
        if (type == "ss" && value.rawUserInfo == null) {
            val link = line.substringAfter("://").substringBefore('#').decodeBase64()?.utf8() ?: error("ss"); val at = link.lastIndexOf('@'); require(at > 0)
            userinfo = link.substring(0, at); value = URI("ss://" + link.substring(at + 1))
        }
        val options = LinkedHashMap<String,String>(); var name = ""; val mieruPorts = mutableListOf<String>(); val mieruProtocols = mutableListOf<String>()
        // A port range leaves the URI host null; "h:443-453" is stored as port-hopping "443-453"
        // and the URI is reparsed with port 443.
        if (type == "hysteria2" && value.host == null) {
            val authority = requireNotNull(value.rawAuthority); val hop = authority.substringAfterLast(':')
            require(hop.matches(Regex("""[0-9]+(?:[-,][0-9]+)+""")))
            options["port-hopping"] = hop
            value = URI(line.replaceFirst("://$authority", "://${authority.substringBeforeLast(':')}:${hop.takeWhile { it.isDigit() }}"))
        }
        val host = requireNotNull(value.host).removeSurrounding("[", "]")
        // Repeated mieru port and protocol values are collected in order; vless keys are kept raw
        // for LocalVless, and other keys are renamed.
        value.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.forEach {
            val key = decode(it.substringBefore('=')); val item = decode(it.substringAfter('=', ""))
            if (type == "mieru" && key == "port") mieruPorts += item else if (type == "mieru" && key == "protocol") mieruProtocols += item else if (type == "vless") options[key] = item else when (key) {
                "skip-cert-verify", "allowInsecure" -> options["insecure"] = item
                "servername", "peer" -> options["sni"] = item
                "type" -> options["network"] = item
                "security" -> run { require(item in listOf("tls", "none")); options["tls"] = (item == "tls").toString() }
                "fp" -> options["fingerprint"] = item; "ech" -> options["ech-config"] = item
                "name", "remarks" -> name = item; "mport", "ports" -> options["port-hopping"] = item
                else -> options[key] = item
            }
        }
        // Userinfo taken from the base64 ss form takes precedence over the URI's userinfo.
        var username = userinfo ?: decode(value.rawUserInfo.orEmpty())
        when (type) {
            "ss", "socks5", "mieru" -> if (username.isNotEmpty()) {
                // Userinfo without ':' is read as base64 of "a:b"; a failed decode gives "" and
                // the require throws.
                if (':' !in username) username = username.decodeBase64()?.utf8().orEmpty(); require(':' in username)
                options[if (type == "ss") "cipher" else "username"] = username.substringBefore(':'); options["password"] = username.substringAfter(':')
            }
            "vless" -> LocalVless.readLink(options, username)
            "snell", "veil" -> if (username.isNotEmpty()) options["psk"] = username; "masque" -> {
                // masque links must give mode=flow in the query.
                require(options["mode"] == "flow"); options.remove("user")?.let { options["username"] = it }
                if (':' in username && "username" !in options) { options["username"] = username.substringBefore(':'); options["password"] = username.substringAfter(':') } else if (username.isNotEmpty()) options["password"] = username
                options.remove("network")?.let { options["transport"] = it }
                value.path.orEmpty().takeIf { it.isNotBlank() && it != "/" }?.let { options.putIfAbsent("path", it) }
            }
            else -> if (username.isNotEmpty()) options["password"] = username
        }
        // For websocket, path and host are renamed to ws-path and ws-host.
        if (options["network"] == "ws") { options.remove("path")?.let { options["ws-path"] = it }; options.remove("host")?.let { options["ws-host"] = it } }
        if (type == "hysteria2") { options.remove("auth")?.let { options["password"] = it }; if (options["obfs"] == "none") options.remove("obfs") }
        // Without an explicit port, mieru takes the first port whose protocol at the same index is
        // TCP (a missing protocol counts as TCP), using the start of a range. Ports [5000-5010,
        // 6000] with [UDP] give 6000.
        val port = if (value.port != -1) value.port
            else if (type == "mieru") mieruPorts.indices.first { mieruProtocols.getOrElse(it) { "TCP" }.equals("TCP", true) }.let { mieruPorts[it].substringBefore('-').toInt() }
            else if (type == "socks5") 1080 else if (type == "ss" || type == "snell") error("port") else 443
        // The first mieru protocol is kept as transport only when the URI has an explicit port;
        // make then requires it to be TCP.
        if (type == "mieru" && value.port != -1 && mieruProtocols.isNotEmpty()) options["transport"] = mieruProtocols.first()
        // A '#' fragment overrides a name or remarks parameter, and host:port is the last
        // fallback.
        val remark = decode(line.substringAfter('#', "")).ifEmpty { name }
        return make(remark.ifEmpty { "$host:$port" }, type, host, port, options)
    }
    private fun make(name: String, type: String, host: String, port: Int, options: MutableMap<String, String>): Parsed {
        require(type in LocalProxyOptions.protocols); if (type == "vless") LocalVless.normalizeConfig(options)
        // masque allows only flow, h3 and standard; these keys are removed so they are not stored.
        if (type == "masque") { require((options.remove("mode") ?: "flow") == "flow"); require((options.remove("transport") ?: "h3") == "h3"); require((options.remove("dialect") ?: "standard") == "standard") }
        if (type == "mieru") require((options.remove("transport") ?: "TCP").equals("TCP", true))
        val dialer = options.remove("dialer-proxy")
        // underlying-proxy wins over dialer-proxy; both keys are removed from the stored
        // parameters.
        val front = options.remove("underlying-proxy") ?: dialer
        LocalProxyOptions.fields(type, options).forEach {
            // Only true/false choice fields are touched, and "0"/"1" are rewritten to
            // "false"/"true".
            if (it.choices != listOf("true", "false")) return@forEach
            when (options[it.key]) { "0" -> options[it.key] = "false"; "1" -> options[it.key] = "true" }
        }
        // A front of DIRECT (any case) or an empty front means there is no front.
        return Parsed(LocalProfile(name = name, type = type, host = host.removeSurrounding("[", "]"), port = port, parameters = options), front?.takeIf { !it.equals("DIRECT", true) && it.isNotEmpty() })
    }
}
