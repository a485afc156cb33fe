/*
 * Turns a JSON listing of Clash proxies into a map from each proxy's name to its ClashProxyInfo.
 * Null, empty or unparseable input yields an empty map.
 */
package com.network.naiyou.bg.kernel.clashrs

import org.json.JSONObject

internal object ClashProxies {
    fun parse(json: String?): Map<String, ClashProxyInfo> {
        if (json.isNullOrEmpty()) return emptyMap()
        return try {
            val root = JSONObject(json)
            // Accepts either a wrapper object with a "proxies" field or the proxies object placed
            // directly at the root.
            val proxiesObj: JSONObject = root.optJSONObject("proxies") ?: root
            val result = mutableMapOf<String, ClashProxyInfo>()
            val keys = proxiesObj.keys()
            while (keys.hasNext()) {
                val name = keys.next()
                // Entries whose value is not a JSON object are skipped.
                val node = proxiesObj.optJSONObject(name) ?: continue
                val allArr = node.optJSONArray("all")
                val all = if (allArr != null) (0 until allArr.length()).map { allArr.optString(it) } else emptyList()
                // A missing "now" and an empty "now" both become null.
                val now = if (node.has("now")) node.optString("now").ifEmpty { null } else null
                val history = node.optJSONArray("history")
                // Delay comes from the most recent history entry
                val delay = when {
                    // For a history of [{"delay":0},{"delay":120}], the delay is 120; a last entry
                    // without "delay" gives -1.
                    history != null && history.length() > 0 ->
                        history.optJSONObject(history.length() - 1)?.optInt("delay", -1)
                    else -> null
                }
                val type = node.optString("type", "")
                // Delays of zero or below become null, and "udp" defaults to true when absent.
                result[name] = ClashProxyInfo(
                    name = name,
                    type = type,
                    now = now,
                    all = all,
                    delayMs = delay?.takeIf { it > 0 },
                    udp = node.optBoolean("udp", true),
                )
            }
            result
        } catch (_: Exception) {
            emptyMap()
        }
    }
}
