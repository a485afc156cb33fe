/*
 * Keeps AccountPollingService running by holding a BIND_AUTO_CREATE binding. The connection
 * callbacks are empty because only the binding matters, not the binder. The bound flag lets enable
 * skip repeated calls.
 */
package com.network.naiyou.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.network.naiyou.app.network.AccountPollingService

/**
 * ServiceControl.monitorAccount 的实现: 绑定 AccountPollingService 期间账号检查按时进行, 解绑即停.
 */
class AccountMonitor(private val context: Context) {

    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    /** Binds (true) or unbinds (false); a repeat of the current state changes nothing. */
    fun enable(enable: Boolean) {
        if (enable == bound) return
        if (enable) {
            // If bindService returns false, bound stays false, so a later enable(true) tries
            // again.
            bound = context.bindService(
                Intent(context, AccountPollingService::class.java), connection, Context.BIND_AUTO_CREATE
            )
        } else {
            try {
                context.unbindService(connection)
            } catch (_: Exception) {}
            // Reset even when unbindService throws, so the next enable(true) binds afresh.
            bound = false
        }
    }
}
