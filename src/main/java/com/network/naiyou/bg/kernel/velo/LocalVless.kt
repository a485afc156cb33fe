/*
 * Turns VLESS share-link query parameters and editor values into one flat key/value map, checks
 * editor input, and lists the advanced fields an editor can show. readLink renames link keys such
 * as security, type and pbk to the map's own names and unpacks the JSON "extra" into xhttp-,
 * download- and header keys. normalizeConfig then makes network, tls, reality and flow canonical.
 * Both change the passed map in place and throw on input they do not accept, while error returns
 * the first failing check as a message, or null.
 */
package com.network.naiyou.bg.kernel.velo

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.network.naiyou.bg.kernel.config.XhttpExtraParser

object LocalVless {
    /**
     * JSON keys of an xhttp extra object and the map keys they become; readExtra adds its prefix,
     * so scMaxEachPostBytes under download settings becomes download-xhttp-max-each-post.
     */
    private val extraKeys = mapOf(
        "xPaddingBytes" to "xhttp-padding",
        "noGRPCHeader" to "xhttp-no-grpc-header",
        "scMaxEachPostBytes" to "xhttp-max-each-post",
        "scMinPostsIntervalMs" to "xhttp-min-post-interval",
    )
    private val transport = listOf(
        LocalProxyOptions.Field("xhttp-padding", "填充字节范围"),
        LocalProxyOptions.Field("xhttp-no-grpc-header", "省略 gRPC 请求头", listOf("true", "false")),
        LocalProxyOptions.Field("xhttp-max-each-post", "单次 POST 最大字节数"),
        LocalProxyOptions.Field("xhttp-min-post-interval", "POST 最小间隔（毫秒）"),
        LocalProxyOptions.Field("xhttp-mux-concurrency", "每条连接并发数"),
        LocalProxyOptions.Field("xhttp-mux-connections", "最大连接数"),
        LocalProxyOptions.Field("xhttp-mux-reuse-times", "复用次数"),
        LocalProxyOptions.Field("xhttp-mux-request-times", "请求次数"),
        LocalProxyOptions.Field("xhttp-mux-reusable-secs", "可复用时间（秒）"),
        LocalProxyOptions.Field("xhttp-keepalive", "保活间隔（秒）"),
    )
    /**
     * Keys a separate downlink may override; the transport fields are appended so that they also
     * get download- copies in advancedFields.
     */
    private val downstream = listOf(
        LocalProxyOptions.Field("server", "服务器地址"),
        LocalProxyOptions.Field("port", "端口"),
        LocalProxyOptions.Field("tls", "启用 TLS", listOf("true", "false")),
        LocalProxyOptions.Field("sni", "SNI"),
        LocalProxyOptions.Field("reality", "启用 REALITY", listOf("true", "false")),
        LocalProxyOptions.Field("public-key", "REALITY 公钥"),
        LocalProxyOptions.Field("short-id", "Short ID"),
        LocalProxyOptions.Field("fingerprint", "ClientHello 指纹"),
        LocalProxyOptions.Field("alpn", "ALPN"),
        LocalProxyOptions.Field("insecure", "跳过证书验证", listOf("true", "false")),
        LocalProxyOptions.Field("xhttp-path", "XHTTP 路径"),
        LocalProxyOptions.Field("xhttp-host", "XHTTP Host"),
    ) + transport
    /**
     * Matches only the lowercase names readExtra builds, such as
     * "download-xhttp-header-user-agent", which is why header names are lowercased first.
     */
    private val headerKey = Regex("(?:download-)?xhttp-header-[a-z0-9-]+")
    /**
     * Either 43 base64url characters with an optional "=" or 64 hex digits; both forms encode 32
     * bytes.
     */
    private val publicKey = Regex("(?:[a-zA-Z0-9_-]{43}=?|[a-fA-F0-9]{64})")
    /**
     * Zero to eight hex byte pairs, so an empty or missing short ID passes.
     */
    private val shortId = Regex("(?:[a-fA-F0-9]{2}){0,8}")

    /**
     * Header fields come only from keys already in values, so existing custom headers stay
     * editable; the order is transport, then download copies, then headers.
     */
    fun advancedFields(values: Map<String, String>): List<LocalProxyOptions.Field> {
        val downloadFields = downstream.map { it.copy("download-${it.key}", "下行${it.label}") }
        val headerFields = values.keys.filter(headerKey::matches)
            .map { LocalProxyOptions.Field(it, it) }
        return transport + downloadFields + headerFields
    }

    /**
     * Only the literal "false" turns REALITY off; a missing key counts as on.
     */
    fun realityUplink(values: Map<String, String>) = values["reality"] != "false"

    /**
     * Checks run in order and the first match wins; for example, any download- key without
     * download-server returns the downlink-server message before the port is checked.
     */
    fun error(values: Map<String, String>): String? = when {
        realityUplink(values) && values["sni"].isNullOrBlank() -> "请输入 REALITY 服务器名称（SNI）"
        realityUplink(values) && !publicKey.matches(values["public-key"].orEmpty()) -> "请检查 REALITY 公钥（32 字节）"
        !shortId.matches(values["short-id"].orEmpty()) -> "Short ID 需为最多 8 字节的十六进制数"
        values.keys.any { it.startsWith("download-") } && values["download-server"].isNullOrBlank() -> "请填写下行服务器地址"
        values.containsKey("download-server") && values["xhttp-mode"] == "stream-one" -> "独立下行请使用 auto、packet-up 或 stream-up"
        // A missing or non-numeric port gives null, which is outside 1..65535, so it fails.
        values.containsKey("download-port") && values["download-port"]?.toIntOrNull() !in 1..65535 -> "下行端口范围为 1–65535"
        (values["download-reality"] == "true" || values.containsKey("download-public-key")) &&
            !publicKey.matches(values["download-public-key"].orEmpty()) -> "请检查下行 REALITY 公钥"
        !shortId.matches(values["download-short-id"].orEmpty()) -> "请检查下行 Short ID"
        else -> null
    }

    fun normalizeConfig(params: MutableMap<String, String>) {
        params["network"] = when (params["network"]) {
            null, "", "raw", "tcp" -> "tcp"
            "xhttp", "splithttp" -> "xhttp"
            else -> error("Unsupported VLESS transport")
        }
        // tls is removed and may only be absent or true, so a false value throws.
        require(params.remove("tls") in listOf(null, "true", "1"))
        val reality = when (params["reality"]) {
            // Without an explicit flag, a non-blank public key switches REALITY on.
            null -> !params["public-key"].isNullOrBlank()
            "0", "false" -> false
            "1", "true" -> true
            else -> error("Invalid reality flag")
        }
        params["reality"] = reality.toString()
        if (!reality) {
            require(params["public-key"].isNullOrEmpty() && params["short-id"].isNullOrEmpty())
        } else {
            require(params.remove("alpn") in listOf(null, "", "h2", "h2,http/1.1"))
        }
        if (params["flow"].isNullOrEmpty()) params.remove("flow")
        // An empty flow is dropped first, so only a real flow value restricts network to tcp.
        require("flow" !in params || params["network"] == "tcp")
    }

    fun readLink(params: MutableMap<String, String>, uuid: String) {
        val security = params.remove("security")
        require(security in listOf(null, "tls", "reality"))
        // Plain "tls" stores reality as "false"; with no security the flag stays unset and
        // normalizeConfig infers it from public-key.
        security?.let { params["reality"] = (it == "reality").toString() }
        // An explicit insecure value wins over allowInsecure.
        params.remove("allowInsecure")?.let { params.putIfAbsent("insecure", it) }
        require(params.remove("encryption") in listOf(null, "", "none"))
        params["network"] = when (params.remove("type")) {
            null, "", "raw", "tcp" -> "tcp"
            "xhttp", "splithttp" -> "xhttp"
            else -> error("Unsupported VLESS transport")
        }
        params["uuid"] = uuid
        // Empty link values are removed without being copied.
        mapOf(
            "pbk" to "public-key",
            "sid" to "short-id",
            "fp" to "fingerprint",
            "path" to "xhttp-path",
            "host" to "xhttp-host",
            "mode" to "xhttp-mode",
        ).forEach { (key, name) ->
            params.remove(key)?.takeIf(String::isNotEmpty)?.let { params[name] = it }
        }
        params.remove("spx")
        // Without extra the method ends here; a present extra requires the xhttp network.
        val extra = params.remove("extra")?.takeIf(String::isNotBlank) ?: return
        require(params["network"] == "xhttp")
        val json = JsonParser.parseString(extra).asJsonObject
        val settings = XhttpExtraParser.parse(extra)
        // Reuse and download settings are expanded through VeloConfRenderer, then readExtra copies
        // the raw JSON keys, overwriting any key both set.
        settings.reuse?.let { reuse ->
            VeloConfRenderer.reuse("xhttp-", reuse) { name, value -> readLinkAdd(params, name, value) }
        }
        settings.download?.let { download ->
            VeloConfRenderer.download(download) { name, value -> readLinkAdd(params, name, value) }
        }
        readExtra(json, "", params)
        // The nested extra is read after xhttpSettings, so its values overwrite the same download-
        // keys.
        json.getAsJsonObject("downloadSettings")?.let { download ->
            require(download.get("network")?.asString in listOf(null, "xhttp", "splithttp"))
            download.getAsJsonObject("xhttpSettings")?.let { xhttp ->
                readExtra(xhttp, "download-", params)
                xhttp.getAsJsonObject("extra")?.let { readExtra(it, "download-", params) }
            }
        }
    }

    /**
     * Null and empty values are skipped; only download-alpn has surrounding double quotes
     * stripped.
     */
    private fun readLinkAdd(map: MutableMap<String, String>, key: String, value: Any?) {
        val text = value?.toString()?.takeIf(String::isNotEmpty)?.let {
            if (key == "download-alpn") it.removeSurrounding("\"") else it
        }
        text?.let { map[key] = it }
    }

    private fun readExtra(json: JsonObject, prefix: String, params: MutableMap<String, String>) {
        // Any of these keys makes require throw, rejecting the whole extra.
        listOf(
            "xPaddingObfsMode", "sessionIdPlacement", "seqPlacement", "uplinkDataPlacement",
            "sessionIdLength", "sessionIdTable", "uplinkHTTPMethod",
        ).forEach { require(!json.has(it)) }
        extraKeys.forEach { (from, to) -> json.get(from)?.let { params["$prefix$to"] = it.asString } }
        json.getAsJsonObject("headers")?.entrySet()?.forEach { (key, value) ->
            val name = "${prefix}xhttp-header-${key.lowercase()}"
            require(headerKey.matches(name))
            params[name] = value.asString
        }
    }
}
