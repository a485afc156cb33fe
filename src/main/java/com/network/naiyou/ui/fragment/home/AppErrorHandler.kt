/*
 * Shows an AppException's message as a dialog on the home fragment, choosing the kind of dialog by
 * error code.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.ext.showMessage
import me.hgj.jetpackmvvm.network.AppException

internal class AppErrorHandler(
    private val fragment: HomeFragment
) : Function1<AppException, Unit> {
    override fun invoke(it: AppException) {
        // 登录失效重新登录
        if (it.errCode == 402 || it.errCode == 403) {
            // Codes 402 and 403 add a button that clears the login flag and opens the login screen
            // through LoginRedirect; any other code gets a plain message.
            fragment.showMessage(
                it.errorMsg,
                positiveButtonText = "跳转登陆",
                positiveAction = LoginRedirect(fragment)
            )
        } else {
            fragment.showMessage(it.errorMsg)
        }
    }
}
