package com.network.naiyou.bg.kernel.clashrs

/**
 * 单个代理 / 代理组的元信息，由 isGroup 区分是组（group）还是叶子节点。
 */
data class ClashProxyInfo(
    val name: String,
    /** 类型名 */
    val type: String,
    /** 仅组有 now：当前选中的候选代理名 */
    val now: String?,
    /** 仅组有：候选代理名列表 */
    val all: List<String>,
    /** 测速延迟 ms（未测试时 null） */
    val delayMs: Int?,
    /** 是否支持 UDP */
    val udp: Boolean,
) {
    /**
     * An entry counts as a group if it lists candidates or has a current selection; otherwise it
     * is a leaf.
     */
    val isGroup: Boolean get() = all.isNotEmpty() || now != null
}
