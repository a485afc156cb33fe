/*
 * Error callback for the update check: only codes 402 and 403 produce a dialog, and its button
 * runs UpdateLoginRedirect; any other error is dropped without a message.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.ext.showMessage
import me.hgj.jetpackmvvm.network.AppException

internal class UpdateErrorHandler(
    private val fragment: HomeFragment
) : Function1<AppException, Unit> {
    override fun invoke(it: AppException) {
        // 登录失效重新登录
        if (it.errCode == 402 || it.errCode == 403) {
            fragment.showMessage(
                it.errorMsg,
                positiveButtonText = "跳转登陆",
                positiveAction = UpdateLoginRedirect(fragment)
            )
        }
    }
}
