package com.network.naiyou.app.dto

/**
 * Routing modes. [value] is the string kept under "pref_routing_mode" in the SETTING store.
 */
enum class ERoutingMode(val value: String) {
    GLOBAL_PROXY("0"),
    BYPASS_LAN("1"),
    BYPASS_MAINLAND("2"),
    BYPASS_LAN_MAINLAND("3"),
    GLOBAL_DIRECT("4"),
}
