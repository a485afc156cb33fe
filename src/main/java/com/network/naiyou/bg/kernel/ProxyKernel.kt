package com.network.naiyou.bg.kernel

import org.json.JSONObject

/**
 * 代理内核抽象. 上层只调这里, 不依赖具体内核实现.
 *
 * 契约:
 *  - start: 用给定配置起内核, [host] 提供 protect/systemDns(由内核回调); TUN 由 attachTun 接管.
 *  - reload: 用新配置重新加载内核.
 *  - selectProxy: 在代理组中选择节点.
 *  - proxiesJson / trafficNow / trafficTotal: 查询代理列表与流量.
 *  - 死亡: 内核异常退出时调 [onUnexpectedExit].
 */
interface ProxyKernel {
    val running: Boolean
    /** The last start failure or exit reason, null while none is known. */
    val lastError: String?
    fun start(conf: String, workdir: String, logFile: String, host: VpnHost?)
    fun reload(conf: String)
    fun stop()
    /**
     * tunFd is the detached raw descriptor returned by VpnHost.establishTun.
     */
    fun attachTun(tunFd: Int)
    fun detachTun()
    fun selectProxy(group: String, proxy: String)
    /** 路由模式. */
    fun setMode(mode: RouteMode)
    val mode: RouteMode?
    fun proxiesJson(): String?
    fun trafficNow(): Traffic?
    fun trafficTotal(): Traffic?
    /** Delays of the group's members by name, null when the test could not run. */
    fun testGroup(group: String): Map<String, Int>?
    /** Starts a diagnose run and returns its run id; progress comes through [onDiagEvent]. */
    fun diagnose(name: String, test: String, extra: JSONObject?): String
    fun cancelDiagnose(runId: String)
    fun delay(name: String, timeoutMs: Int): Int
    fun setPaused(paused: Boolean)
    fun closeConnections()
    fun debugJson(): String?
    /** 内核异常退出回调. */
    var onUnexpectedExit: (() -> Unit)?
    var onDiagEvent: ((event: String, data: JSONObject) -> Unit)?
    var onGroupDelayItem: ((group: String, member: String, delayOrZero: Int) -> Unit)?
}
