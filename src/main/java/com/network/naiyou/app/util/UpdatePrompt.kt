/*
 * Keeps the latest update info and a one-shot permission to show the update dialog. Both live only
 * in memory and reset with the process.
 */
package com.network.naiyou.app.util

import com.network.naiyou.data.model.bean.AppUpdateInfo

/**
 * "有更新"单次接力:记录最新版本信息([hasUpdate] 据此判断),并仅在
 * [consumeDialogChance] 首次允许弹窗;整进程最多弹一次。
 */
object UpdatePrompt {

    @Volatile
    var pending: AppUpdateInfo? = null
        private set

    @Volatile
    private var dialogShown = false

    val hasUpdate: Boolean
        get() = pending != null

    /** 记录最新版本信息。 */
    fun record(info: AppUpdateInfo) {
        pending = info
    }

    /** 是否允许弹窗:整进程最多一次。 */
    @Synchronized
    fun consumeDialogChance(): Boolean {
        // Because this is synchronized, exactly one caller ever gets true.
        if (dialogShown) return false
        dialogShown = true
        return true
    }

    /** 下载地址:非空白的 appdown 优先,其次 appdownload。 */
    fun downloadUrlOf(info: AppUpdateInfo): String? =
        info.appdown?.takeIf { it.isNotBlank() } ?: info.appdownload
}
