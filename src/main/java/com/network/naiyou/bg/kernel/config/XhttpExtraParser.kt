/*
 * Turns an XHTTP `extra` JSON string into reuse and download settings, and returns empty results
 * instead of failing on bad input. parse reads the top-level object and hands `xmux` to reuse and
 * `downloadSettings` to download. download calls reuse again for a nested
 * `xhttpSettings.extra.xmux`. The private JsonObject extensions underneath treat JSON null,
 * mismatched types and blank strings as absent, so missing values become null.
 */
package com.network.naiyou.bg.kernel.config

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Parses an Xray/V2Ray `extra` JSON blob into XHTTP reuse and download settings.
 */
object XhttpExtraParser {

    data class Result(
        val reuse: XhttpReuseSettings? = null,
        val download: XhttpDownloadSettings? = null
    )

    fun parse(raw: String?): Result {
        if (raw.isNullOrBlank()) return Result()
        /**
         * Malformed JSON, or a top-level array or primitive, yields an empty Result instead of an
         * exception.
         */
        val obj = runCatching {
            val element = JsonParser.parseString(raw)
            element.takeIf { it.isJsonObject }?.asJsonObject
        }.getOrNull() ?: return Result()

        val reuse = obj.obj("xmux")?.let { reuse(it) }
        val download = obj.obj("downloadSettings")?.let { download(it) }
        return Result(reuse = reuse, download = download)
    }

    private fun reuse(x: JsonObject): XhttpReuseSettings? {
        val s = XhttpReuseSettings(
            maxConcurrency = x.range("maxConcurrency"),
            maxConnections = x.range("maxConnections"),
            cMaxReuseTimes = x.range("cMaxReuseTimes"),
            hMaxRequestTimes = x.range("hMaxRequestTimes"),
            hMaxReusableSecs = x.range("hMaxReusableSecs"),
            hKeepAlivePeriod = x.int("hKeepAlivePeriod"),
        )
        // Comparing with the all-default instance turns an xmux object with no usable values, such
        // as `{}`, into null.
        return if (s == XhttpReuseSettings()) null else s
    }

    private fun download(d: JsonObject): XhttpDownloadSettings {
        var sni: String? = null
        var alpn: List<String>? = null
        var allowInsecure: Boolean? = null
        var fingerprint: String? = null
        var realityOpts: RealityOpts? = null
        // This ends true for both reality and tls, and false for any other or missing security
        // value.
        var tlsOrReality = true

        when (d.str("security")?.lowercase()) {
            "reality" -> {
                // A missing realitySettings reads as empty, which gives an empty publicKey and
                // shortId and the chrome fingerprint.
                val rs = d.obj("realitySettings") ?: JsonObject()
                sni = rs.str("serverName")
                realityOpts = RealityOpts(
                    publicKey = rs.str("publicKey") ?: "",
                    shortId = rs.str("shortId") ?: "",
                )
                fingerprint = rs.str("fingerprint") ?: "chrome"
            }
            "tls" -> {
                val ts = d.obj("tlsSettings") ?: JsonObject()
                sni = ts.str("serverName")
                // Only an explicit true is kept; false or absent leaves skipCertVerify null.
                allowInsecure = true.takeIf { ts.bool("allowInsecure") == true }
                fingerprint = ts.str("fingerprint") ?: "chrome"
                alpn = ts.strList("alpn")
            }
            else -> tlsOrReality = false
        }

        val xh = d.obj("xhttpSettings")
        val address = d.str("address")
        // A zero, negative or unparseable port becomes null, while "443" given as a string also
        // parses.
        val port = d.int("port")?.takeIf { it > 0 }
        return XhttpDownloadSettings(
            path = xh?.str("path"),
            host = xh?.str("host"),
            reuseSettings = xh?.obj("extra")?.obj("xmux")?.let { reuse(it) },
            server = address,
            port = port,
            tls = tlsOrReality,
            alpn = alpn,
            realityOpts = realityOpts,
            skipCertVerify = allowInsecure,
            serverName = sni,
            clientFingerprint = fingerprint,
        )
    }

    /**
     * JSON null counts as absent for every helper below.
     */
    private fun JsonObject.el(k: String): JsonElement? = get(k)?.takeIf { !it.isJsonNull }
    private fun JsonObject.obj(k: String): JsonObject? = el(k)?.takeIf { it.isJsonObject }?.asJsonObject
    private fun JsonObject.str(k: String): String? {
        val e = el(k)?.takeIf { it.isJsonPrimitive } ?: return null
        // Numbers and booleans come back as their text, and whitespace-only values become null.
        return e.asString?.trim()?.takeIf { it.isNotEmpty() }
    }
    /**
     * Parsing through Double accepts "8.5" or 8.5 and truncates either to 8.
     */
    private fun JsonObject.int(k: String): Int? = str(k)?.toDoubleOrNull()?.toInt()
    private fun JsonObject.bool(k: String): Boolean? =
        el(k)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asBoolean }.getOrNull() }
    /**
     * Accepts an array of strings or one comma-separated string, so "h2, http/1.1" gives [h2,
     * http/1.1]; an empty result is null.
     */
    private fun JsonObject.strList(k: String): List<String>? {
        val e = el(k) ?: return null
        val parts = when {
            e.isJsonArray -> e.asJsonArray.mapNotNull { if (it.isJsonPrimitive) it.asString?.trim() else null }
            else -> e.asString!!.split(',').map { it.trim() }
        }
        return parts.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
    }
    /**
     * An object {from:1,to:4} gives "1-4", {from:3} gives "3", and one without from gives null; a
     * number 16.0 gives "16"; an empty value or "0" gives null.
     */
    private fun JsonObject.range(k: String): String? {
        val e = el(k) ?: return null
        if (e.isJsonObject) {
            val o = e.asJsonObject
            val from = o.int("from") ?: return null
            val to = o.int("to") ?: from
            return if (from == to) from.toString() else "$from-$to"
        }
        if (!e.isJsonPrimitive) return null
        val p = e.asJsonPrimitive
        val s = if (p.isNumber) p.asNumber.toDouble().toLong().toString() else p.asString!!.trim()
        return s.takeIf { it.isNotEmpty() && it != "0" }
    }
}
