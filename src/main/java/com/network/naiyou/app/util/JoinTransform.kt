package com.network.naiyou.app.util

import java.net.InetAddress

/** Join a list of addresses as text lines. */
internal fun List<InetAddress>.join(): String = joinToString("\n") { it.hostAddress ?: "" }
