/*
 * Receives update info and, when the server version is newer, shows a three-button dialog: in-app
 * download through DownloadUpdateAction, browser download through OpenBrowserDownload, or the
 * no-op CancelUpdateAction.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.ext.updateShowMessage
import com.network.naiyou.app.util.VersionUtil
import com.network.naiyou.data.model.bean.AppUpdateInfo

internal class UpdateCheckHandler(
    private val fragment: HomeFragment
) : Function1<AppUpdateInfo, Unit> {
    override fun invoke(it: AppUpdateInfo) {
        // Nothing is shown once the fragment has no activity, because the installed version name
        // is read through it.
        val activity = fragment.activity
        if (activity != null) {
            // The prompt shows only when the server version is numerically newer than the installed one.
            if (VersionUtil.isNewerThan(it.appversion, VersionUtil.getVersionName(activity))) {
                val appdown = it.appdown
                fragment.updateShowMessage(
                    it.appmsg,
                    "更新提示",
                    "立即下载",
                    DownloadUpdateAction(it, fragment),
                    "浏览器下载",
                    OpenBrowserDownload(appdown, fragment),
                    "取消",
                    CancelUpdateAction
                )
            }
        }
    }
}
