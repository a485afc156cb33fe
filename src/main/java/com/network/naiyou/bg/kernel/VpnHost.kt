package com.network.naiyou.bg.kernel

import android.net.Network
import android.net.VpnService

/**
 * 内核回调平台能力的接口: protect socket / 取系统 DNS / 建 TUN.
 */
interface VpnHost {
    /**
     * Returns false when the socket could not be kept out of the tunnel.
     */
    fun protect(socket: Int): Boolean
    fun systemDns(): List<String>
    fun underlyingNetwork(): Network?
    /** 建 TUN, 返回 detach 后的 fd(裸 int), 失败 -1. */
    fun establishTun(): Int
    /** VpnService 本体. */
    val service: VpnService
}
