/*
 * Does the same deduplicated state tracking as VPNStatusManager but notifies any number of weakly
 * held observers. The copy-on-write list lets each notification loop iterate over a snapshot, so
 * an observer may add or remove itself from inside its callback. Collected references are pruned
 * before each add and before each notification. get() creates the shared instance with
 * double-checked locking on a volatile field.
 */
package com.network.naiyou.app.util

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * VPN 状态管理器 V2
 * 支持多个观察者同时监听 VPN 状态变更
 */
class VPNStatusManagerV2 {

    private val mStatusCallbacks = CopyOnWriteArrayList<WeakReference<VpnStatusCallbacks>>()

    // -1 表示尚未收到任何状态
    private var lastState = -1
    private var lastProfileName: String? = null
    private var lastMsg: String? = null
    private var isConnected = false

    /**
     * 添加状态观察者
     */
    fun addStatusCallback(callback: VpnStatusCallbacks) {
        cleanupCallbacks()
        // 避免重复添加
        if (mStatusCallbacks.any { it.get() === callback }) {
            return
        }
        mStatusCallbacks.add(WeakReference(callback))
    }

    /**
     * 移除状态观察者
     */
    fun removeStatusCallback(callback: VpnStatusCallbacks) {
        // Also drops references whose observers have already been collected.
        mStatusCallbacks.removeAll { it.get() === callback || it.get() == null }
    }

    /**
     * 清除所有观察者
     */
    fun clearAllCallbacks() {
        mStatusCallbacks.clear()
    }

    /**
     * 清理已被 GC 回收的弱引用
     */
    private fun cleanupCallbacks() {
        mStatusCallbacks.removeAll { it.get() == null }
    }

    /**
     * 状态变更处理
     */
    fun setStatus(state: Int, profileName: String?, msg: String?) {
        // The stored triple and isConnected change only when at least one of the three values
        // differs.
        if (state == lastState && profileName == lastProfileName && msg == lastMsg) {
            return
        }

        lastState = state
        lastProfileName = profileName
        lastMsg = msg
        // 状态 1、2、4 视为已连接
        isConnected = (state == 1 ||
                    state == 2 ||
                    state == 4)

        cleanupCallbacks()
        mStatusCallbacks.forEach { weakRef ->
            weakRef.get()?.stateChanged(state, profileName, msg)
        }
    }

    /**
     * 流量更新回调
     */
    fun trafficUpdated(profileId: Long, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        cleanupCallbacks()
        // Unlike setStatus, traffic is not deduplicated. An exception from one observer propagates
        // out of forEach, so observers after it miss that event.
        mStatusCallbacks.forEach { weakRef ->
            weakRef.get()?.trafficUpdated(profileId, txRate, rxRate, txTotal, rxTotal)
        }
    }

    fun isConnect(): Boolean {
        return isConnected
    }

    companion object {
        @Volatile
        private var instance: VPNStatusManagerV2? = null

        fun get(): VPNStatusManagerV2 {
            return instance ?: synchronized(this) {
                instance ?: VPNStatusManagerV2().also { instance = it }
            }
        }
    }
}
