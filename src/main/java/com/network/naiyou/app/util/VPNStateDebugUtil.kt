/*
 * Writes debug log lines under a single tag for status changes, callback registration and status
 * snapshots. Each function only formats its arguments into one Log.d message and keeps no state.
 */
package com.network.naiyou.app.util

import android.util.Log

/**
 * VPN状态调试工具类
 */
object VPNStateDebugUtil {
    private const val TAG = "VPNStateDebug"

    /**
     * 记录VPN状态变更
     */
    fun logStateChange(
        state: Int,
        profileName: String?,
        msg: String?,
        source: String = ""
    ) {
        // Only 0, 1, 2 and 4 have labels, so for example state 3 logs as UNKNOWN(3).
        val stateStr = when (state) {
            0 -> "STOPPED"
            1 -> "CONNECTED"
            2 -> "CONNECTING"
            4 -> "ACTIVE"
            else -> "UNKNOWN($state)"
        }
        Log.d(TAG, "[$source] VPN State Changed: $stateStr | Profile: $profileName | Message: $msg")
    }

    /**
     * 记录回调注册/取消
     */
    fun logCallbackAction(action: String, fragmentName: String) {
        Log.d(TAG, "[$fragmentName] Callback $action")
    }

    /**
     * 记录状态同步
     */
    fun logStatusSync(fragmentName: String, currentState: Triple<Int, String?, String?>) {
        // The Triple is read as (state, profile, message), the order
        // VPNStatusManager.getCurrentStatus builds it in.
        val (state, profileName, msg) = currentState
        Log.d(TAG, "[$fragmentName] Status Sync: State=$state, Profile=$profileName, Msg=$msg")
    }
}
