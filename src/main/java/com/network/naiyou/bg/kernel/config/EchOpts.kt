package com.network.naiyou.bg.kernel.config

/**
 * TLS Encrypted Client Hello options.
 */
data class EchOpts(
    val enable: Boolean = true,
    val config: String,
)
