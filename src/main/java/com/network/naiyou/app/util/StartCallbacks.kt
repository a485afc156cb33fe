package com.network.naiyou.app.util

/**
 * VPNManager 转发的连接动作，由 MainActivity 实现。
 */
interface StartCallbacks {
    /** 未运行时启动，运行中则停止。 */
    fun Start()

    fun Stop()

    /** 停止后重新启动。 */
    fun Reload()

    /** 测当前连接的延迟。 */
    fun Test()
}
