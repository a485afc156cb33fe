/*
 * Maps wire strings case-insensitively to modes; null or unknown input gives null.
 */
package com.network.naiyou.bg.kernel

/** 路由模式, [wire] 为其字符串形式. */
enum class RouteMode(val wire: String) {
    RULE("rule"), GLOBAL("global"), DIRECT("direct");
    companion object {
        fun fromWire(s: String?): RouteMode? =
            entries.firstOrNull { it.wire.equals(s, true) }
    }
}
