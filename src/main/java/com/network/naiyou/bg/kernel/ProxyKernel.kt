package com.network.naiyou.bg.kernel

/**
 * 代理内核抽象. 上层只调这里, 不依赖具体内核实现.
 *
 * 契约:
 *  - start: 用给定 YAML 起内核, [tunFd] 接管 TUN, [host] 提供 protect/systemDns(由内核回调).
 *  - reload: 用新 YAML 重新加载内核.
 *  - selectProxy: 在代理组中选择节点.
 *  - proxiesJson / trafficNow / trafficTotal: 查询代理列表与流量.
 *  - 死亡: 内核异常退出时调 [onUnexpectedExit].
 */
interface ProxyKernel {
    val running: Boolean
    /**
     * tunFd is the detached raw descriptor returned by VpnHost.establishTun.
     */
    fun start(configYaml: String, tunFd: Int, workdir: String, logFile: String, host: VpnHost)
    fun reload(configYaml: String)
    fun stop()
    fun selectProxy(group: String, proxy: String)
    /** 路由模式. */
    var mode: RouteMode
    fun proxiesJson(): String
    fun trafficNow(): Traffic
    fun trafficTotal(): Traffic
    /** 内核异常退出回调. */
    var onUnexpectedExit: () -> Unit
}
