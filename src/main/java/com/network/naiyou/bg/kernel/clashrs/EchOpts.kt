package com.network.naiyou.bg.kernel.clashrs

/**
 * ECH (Encrypted Client Hello) 选项
 */
data class EchOpts(
    val enable: Boolean = true,
    val config: String  // ECH 配置
)
