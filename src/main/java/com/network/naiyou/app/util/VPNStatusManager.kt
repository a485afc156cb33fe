/*
 * Keeps the last VPN state, profile name and message and passes changes to one weakly held
 * observer through a shared instance from get(). setStatus stores and forwards a new triple only
 * when some part of it differs. trafficUpdated forwards every call unfiltered and logs whether an
 * observer is present. Because the reference is weak, an observer that is otherwise unreachable
 * stops getting events without deleteStatusCallbacks. syncCurrentStatus replays the stored triple
 * to a newly set observer.
 */
package com.network.naiyou.app.util

import android.util.Log
import java.lang.ref.WeakReference

class VPNStatusManager {
    // -1 表示尚未收到任何状态
    private var lastState = -1
    private var lastProfileName: String? = null
    private var lastMsg: String? = null
    /**
     * A weak reference does not keep the observer alive, and get() returns null once the observer
     * has been collected.
     */
    private var mStatusCallbacks: WeakReference<VpnStatusCallbacks>? = null
    /**
     * Derived from the state in setStatus and never set anywhere else.
     */
    private var isConnected = false

    /**
     * 清除当前注册的回调
     */
    fun deleteStatusCallbacks() {
        Log.d("VPNStatusManager", "deleteStatusCallbacks: had callback=${mStatusCallbacks?.get() != null}")
        mStatusCallbacks?.clear()
        mStatusCallbacks = null
    }

    /**
     * 注册新的回调
     * 注意：这里会替换旧的回调
     */
    fun setStatusCallbacks(statusCallbacks: VpnStatusCallbacks) {
        // The previous observer is read only for the log line below and is not notified about the
        // replacement.
        val oldCallback = mStatusCallbacks?.get()
        // 直接替换，不检查是否相同
        mStatusCallbacks = WeakReference(statusCallbacks)
        Log.d("VPNStatusManager", "setStatusCallbacks: new callback registered, previous=${oldCallback != null}, new=${statusCallbacks.javaClass.simpleName}")
    }

    /**
     * 状态变更处理
     * 通过对比状态值避免重复通知
     */
    fun setStatus(state: Int, profileName: String?, msg: String?) {
        // 只有当状态确实发生变化时才通知
        if (state != lastState || profileName != lastProfileName || msg != lastMsg) {
            // For example, a second setStatus(1, "A", null) after the same call does nothing,
            // while a change only in msg still stores and notifies.
            lastState = state
            lastProfileName = profileName
            lastMsg = msg
            // 状态 1、2、4 视为已连接
            isConnected = (state == 1 ||
                         state == 2 ||
                         state == 4)

            // 通过WeakReference获取回调，如果存在则通知
            val callback = mStatusCallbacks?.get()
            // The values above are stored even when no observer is registered, so a later
            // syncCurrentStatus can still deliver them.
            callback?.stateChanged(state, profileName, msg)
        }
    }

    /**
     * 流量更新回调
     * 不做去重过滤
     */
    fun trafficUpdated(
        profileId: Long,
        txRate: Long,
        rxRate: Long,
        txTotal: Long,
        rxTotal: Long
    ) {
        val callback = mStatusCallbacks?.get()
        Log.d("VPNStatusManager", "trafficUpdated: callback exists=${callback != null}, txRate=$txRate, rxRate=$rxRate")
        if (callback != null) {
            // Exceptions from the observer are caught and logged here so they never reach the
            // caller, but setStatus has no such guard.
            try {
                callback.trafficUpdated(profileId, txRate, rxRate, txTotal, rxTotal)
                Log.d("VPNStatusManager", "trafficUpdated callback invoked successfully")
            } catch (e: Exception) {
                Log.e("VPNStatusManager", "Error invoking trafficUpdated callback", e)
            }
        } else {
            Log.w("VPNStatusManager", "trafficUpdated: no callback registered")
        }
    }

    /**
     * 获取当前VPN状态
     */
    fun getCurrentStatus(): Triple<Int, String?, String?> {
        // Before any setStatus call this returns (-1, null, null).
        return Triple(lastState, lastProfileName, lastMsg)
    }

    /**
     * 同步当前状态到回调
     */
    fun syncCurrentStatus() {
        // Nothing is replayed until a real status has arrived. Call it after setStatusCallbacks so
        // a new observer can catch up.
        lastState.takeIf { it != -1 }?.let {
            mStatusCallbacks?.get()?.stateChanged(lastState, lastProfileName, lastMsg)
        }
    }

    /**
     * Reflects the last distinct state passed to setStatus and stays false until one arrives.
     */
    fun isConnect(): Boolean {
        return isConnected
    }

    companion object {
        private var instance: VPNStatusManager? = null

        private fun getInstance(): VPNStatusManager? {
            if (instance == null) {
                instance = VPNStatusManager()
            }
            return instance
        }

        @Synchronized
        fun get(): VPNStatusManager {
            return getInstance()!!
        }
    }
}
