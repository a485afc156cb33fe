package com.network.naiyou.bg

import com.network.naiyou.app.util.Log

/**
 * Makes sure the kernel is up for the given service control; failures are logged.
 */
internal suspend fun ProxyServiceManager.runCoreStartup(s: ServiceControl) {
    try {
        // Errors are logged, not rethrown, so callers never see failures.
        ensureCore(s)
    } catch (e: Exception) {
        Log.e("com.work.naiyou", "start core failed", e)
    }
}
