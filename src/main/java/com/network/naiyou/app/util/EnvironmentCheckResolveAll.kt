/*
 * Starts one IO-dispatched lookup per domain in the calling scope, then suspends until all finish.
 */
package com.network.naiyou.app.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Resolves every domain concurrently on the IO dispatcher with the given resolver. */
internal suspend fun CoroutineScope.resolveAll(
    resolver: EnvironmentCheck.Resolver,
    domains: List<String>,
): Pair<EnvironmentCheck.Resolver, List<EnvironmentCheck.Answer>> {
    val deferred = domains.map { domain ->
        async(Dispatchers.IO) { EnvironmentCheck.resolveWith(resolver, domain) }
    }
    // awaitAll keeps the answers in the same order as domains, and one failed lookup makes the
    // whole call throw.
    return resolver to deferred.awaitAll()
}
