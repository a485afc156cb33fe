/*
 * Caps a blocking system lookup at a five-second coroutine timeout.
 */
package com.network.naiyou.app.util

import java.net.Inet4Address
import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

// Resolves IPv4 addresses through the system resolver; null on timeout or lookup failure.
internal suspend fun systemResolveTimeout(host: String): List<Inet4Address>? = withTimeoutOrNull(5_000) {
    // A host with only IPv6 addresses yields an empty list, not null.
    // The blocking lookup runs apart from this coroutine, whose await the timeout can cancel.
    CoroutineScope(Dispatchers.IO).async {
        try {
            InetAddress.getAllByName(host).filterIsInstance<Inet4Address>()
        } catch (e: Exception) {
            // Any lookup exception, such as an unknown host, becomes null, just as a timeout does.
            null
        }
    }.await()
}
