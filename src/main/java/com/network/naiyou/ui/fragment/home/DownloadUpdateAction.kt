/*
 * Starts an in-app download of the package described by an AppUpdateInfo, using
 * AllenVersionChecker with its notification, progress dialog and failure dialog turned on.
 */
package com.network.naiyou.ui.fragment.home

import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.UIData
import com.network.naiyou.data.model.bean.AppUpdateInfo

internal class DownloadUpdateAction(
    private val info: AppUpdateInfo,
    private val fragment: HomeFragment
) : () -> Unit {
    override fun invoke() {
        // The dialog shows appmsg and downloads from the appdownload field, not from the appdown
        // link used for browser download.
        val builder = AllenVersionChecker
            .getInstance()
            .downloadOnly(
                UIData.create().setTitle("更新提示")
                    .setContent(info.appmsg).setDownloadUrl(info.appdownload)
            )
        builder?.setDirectDownload(true)
        builder?.setShowNotification(true)
        builder?.setShowDownloadingDialog(true)
        builder?.setShowDownloadFailDialog(true)
        builder?.setOnCancelListener {
        }
        // Every call uses the safe-call operator, so nothing runs if downloadOnly returns null.
        builder?.executeMission(fragment.context)
    }
}
