/*
 * Applies a freshly rendered config to the running kernel under reloadLock, so it cannot
 * interleave with selectNodeJob, which takes the same lock.
 */
package com.network.naiyou.bg

import android.app.Service
import com.network.naiyou.app.util.Log
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import kotlinx.coroutines.sync.withLock

internal suspend fun ProxyServiceManager.reloadServiceJob(service: Service) {
    reloadLock.withLock {
        try {
            // Returning here still releases the lock; a null render also ends without touching the
            // kernel.
            if (!coreRunning) return
            // Re-render the config and apply it to the running kernel.
            val result = KernelConfigRenderer.render(service.applicationContext)
                ?: return
            kernel.reload(result.conf)
            rememberPolicy(result)
            restoreSelections(result)
            // The UI receives the kernel's proxies JSON under code 131, or an empty string if the
            // kernel returns none.
            MessageUtil.sendMsg2UI(service, 131, kernel.proxiesJson().orEmpty())
            Log.d("com.work.naiyou", "kernel config reloaded")
        } catch (e: Exception) {
            // Any exception is logged and swallowed.
            Log.e("com.work.naiyou", "reload failed", e)
        }
    }
}
