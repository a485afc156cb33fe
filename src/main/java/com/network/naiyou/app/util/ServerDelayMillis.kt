package com.network.naiyou.app.util

/**
 * 一个节点的测速结果：gui 为节点标识，msg 为延迟毫秒（负数表示失败）。
 */
data class ServerDelayMillis(
    val gui: String,
    val msg: Long
)
