/*
 * Holds an optional host list and path, both null when unset.
 */
package com.network.naiyou.bg.kernel.config

data class H2Opts(
    val host: List<String>? = null,
    val path: String? = null,
)
