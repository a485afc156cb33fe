/*
 * Reacts to a fetched AppUpdateInfo by comparing its appversion with the installed version name.
 * When the remote version is newer, it records the info and updates the fragment.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.util.UpdatePrompt
import com.network.naiyou.app.util.VersionUtil
import com.network.naiyou.data.model.bean.AppUpdateInfo

// Update check success handler
class AppUpdateHandler(private val fragment: HomeFragment) : (AppUpdateInfo) -> Unit {
    override fun invoke(info: AppUpdateInfo) {
        // Without an attached activity there is no Context to read the local version from, so
        // nothing happens.
        val ctx = fragment.activity ?: return
        val remote = info.appversion
        val local = VersionUtil.getVersionName(ctx)
        if (VersionUtil.isNewerThan(remote, local)) {
            UpdatePrompt.record(info)
            fragment.refreshVersionLabel()
            // The popup is only shown while UpdatePrompt grants a dialog chance.
            if (UpdatePrompt.consumeDialogChance()) {
                fragment.showUpdateDialog(info)
            }
        }
    }
}
