/*
 * Calls AccountChecks.vpn(true) when a client binds, and vpn(false) when the system destroys the
 * service.
 */
package com.network.naiyou.app.network

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class AccountPollingService : Service() {

    override fun onBind(intent: Intent?): IBinder {
        AccountChecks.vpn(true)
        // A plain Binder exposes no methods; returning it non-null just lets the client's
        // connection complete.
        return Binder()
    }

    override fun onDestroy() {
        AccountChecks.vpn(false)
        super.onDestroy()
    }
}
