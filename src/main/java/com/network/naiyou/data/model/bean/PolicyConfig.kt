package com.network.naiyou.data.model.bean

/**
 * 策略组配置
 */
data class PolicyConfig(
    val version: Long = 0,
    val default_group: String? = null,
    val groups: List<PolicyGroup>? = null
)
