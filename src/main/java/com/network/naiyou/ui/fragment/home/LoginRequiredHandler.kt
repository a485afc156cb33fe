/*
 * Handles a failed update check. Codes 402 and 403 show the error message with a button running
 * LoginRedirectAction, other errors are ignored, and unlike LoadFailureHandler it leaves loadsir
 * untouched.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.ext.showMessage
import me.hgj.jetpackmvvm.network.AppException

// Update check error handler
class LoginRequiredHandler(private val fragment: HomeFragment) : (AppException) -> Unit {
    override fun invoke(error: AppException) {
        if (error.errCode == 402 || error.errCode == 403) {
            fragment.showMessage(
                message = error.errorMsg,
                positiveButtonText = "跳转登陆",
                positiveAction = LoginRedirectAction(fragment),
            )
        }
    }
}
