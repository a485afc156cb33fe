package com.network.naiyou.bg.kernel.velo

/**
 * A `[DNS Rule]` line: route [type] [value] to DNS group [target] (the group's name). `FINAL` rules
 * carry no value.
 */
data class DnsRule(val type: String, val value: String, val target: String) {
    /**
     * A FINAL rule drops any value, giving "FINAL,group".
     */
    fun line(): String = if (type == "FINAL") "FINAL,$target" else "$type,$value,$target"
}
