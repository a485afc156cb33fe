package com.network.naiyou.data.model.bean

/**
 * 策略组
 */
data class PolicyGroup(
    val name: String = "",
    val type: String = "select",
    val hidden: Boolean = false,
    val collapsed: Boolean = false,
    val collapsible: Boolean = false,
    val icon: String? = null,
    val members: List<PolicyMember>? = null,
    val url: String? = null,
    val interval: Int? = null,
    val tolerance: Int? = null,
    val timeout: Int? = null,
    val lazy: Boolean? = null
)
