package com.network.naiyou.app.util

import com.network.naiyou.app.util.EnvironmentCheck.udpExchange

/** Adapter so the resolver list can be walked with exchange functions directly. */
internal fun resolvers(): List<(ByteArray) -> ByteArray?> = listOf(
    { udpExchange("223.5.5.5", it) },
)
