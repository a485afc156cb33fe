/*
 * Represents one policy group member as a kind string with an untyped value and an optional
 * exclude text. Its accessors give value as a string with whole-number floats shown without
 * decimals, and treat a blank exclude as absent.
 */
package com.network.naiyou.data.model.bean

/**
 * 策略组成员
 */
data class PolicyMember(
    val kind: String = "",
    val value: Any? = null,
    val exclude: String? = null
) {
    /**
     * Known kind strings; the kind field defaults to empty and is not checked against these.
     */
    companion object {
        const val KIND_BUILTIN = "builtin"
        const val KIND_GROUP = "group"
        const val KIND_NODE_ID = "node_id"
        const val KIND_LABEL = "label"
        const val KIND_ALL = "all"
        const val KIND_FILTER = "filter"
        const val KIND_NODE_GROUP = "node_group"
    }

    /** 获取 value 作为字符串 */
    fun valueString(): String = normalize(value)

    /** 获取 exclude 字段，无或为空白则为 null */
    fun excludeString(): String? = exclude?.takeIf { it.isNotBlank() }

    // 整数值的浮点数按整数输出（如 1.0 -> "1"）
    private fun normalize(v: Any?): String = when (v) {
        // Null becomes an empty string, so valueString never returns null; 2.5 stays "2.5".
        null -> ""
        is Double -> if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
        is Float -> normalize(v.toDouble())
        else -> v.toString()
    }
}
