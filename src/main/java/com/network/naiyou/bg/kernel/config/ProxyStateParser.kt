/*
 * Parses a JSON proxy-state snapshot into a name-keyed map in key order, reading entries from a
 * "proxies" object or, if that is absent, from the root itself. Non-object values are skipped, and
 * any parse error gives an empty map.
 */
package com.network.naiyou.bg.kernel.config

import org.json.JSONObject

/**
 * Tolerant JSON parser for a proxy state snapshot.
 * Returns an empty map for blank / malformed input.
 */
object ProxyStateParser {

    fun parse(json: String?): Map<String, ProxyStateInfo> {
        if (json.isNullOrEmpty()) return emptyMap()
        return try {
            val root = JSONObject(json)
            val proxiesObj = root.optJSONObject("proxies") ?: root
            val out = LinkedHashMap<String, ProxyStateInfo>()
            val keys = proxiesObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val obj = proxiesObj.optJSONObject(key) ?: continue
                // An empty "now" becomes null. Delay comes from the last history item, and a
                // missing or negative delay gives null, so a last delay of -1 gives null.
                out[key] = ProxyStateInfo(
                    name = key,
                    type = obj.optString("type", ""),
                    now = if (obj.has("now")) obj.optString("now").takeIf { it.isNotEmpty() } else null,
                    all = obj.optJSONArray("all")?.let { arr ->
                        (0 until arr.length()).map { arr.optString(it) }
                    } ?: emptyList(),
                    delayMs = obj.optJSONArray("history")?.let { h ->
                        if (h.length() > 0) h.optJSONObject(h.length() - 1)?.optInt("delay", -1) else null
                    }?.takeIf { it >= 0 },
                    udp = obj.optBoolean("udp", true),
                )
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }
}
