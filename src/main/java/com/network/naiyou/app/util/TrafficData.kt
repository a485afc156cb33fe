package com.network.naiyou.app.util

import java.io.Serializable

/**
 * 服务发给界面的流量快照（key 8）：每秒速率与累计量，单位字节。
 */
data class TrafficData(
    val profileId: Long,
    val txRate: Long,
    val rxRate: Long,
    val txTotal: Long,
    val rxTotal: Long
) : Serializable
