/*
 * Stops the kernel under coreLock unless wantCore has been set again, and only logs errors from
 * stop.
 */
package com.network.naiyou.bg

import com.network.naiyou.app.util.Log

internal fun stopCoreCleanup() {
    synchronized(ProxyServiceManager.coreLock) {
        if (ProxyServiceManager.wantCore) return
        try {
            ProxyServiceManager.kernel.stop()
        } catch (e: Exception) {
            Log.d("com.work.naiyou", "kernel stop: $e")
        }
    }
}
