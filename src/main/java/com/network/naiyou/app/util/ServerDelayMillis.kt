package com.network.naiyou.app.util

/**
 * 一个节点的测速结果：guid 为节点标识，delayMillis 为延迟毫秒（负数表示失败）。
 */
data class ServerDelayMillis(
    val guid: String,
    val delayMillis: Long
)
