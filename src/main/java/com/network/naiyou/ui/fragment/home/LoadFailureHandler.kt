/*
 * Handles a failed system config load. It always switches loadsir back to its success view, and
 * only for error codes 402 or 403 it shows the error message with a button that runs
 * LoginRedirectAction.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.ext.showMessage
import me.hgj.jetpackmvvm.network.AppException

// System config error handler
class LoadFailureHandler(private val fragment: HomeFragment) : (AppException) -> Unit {
    override fun invoke(error: AppException) {
        fragment.loadsir.showSuccess()
        if (error.errCode == 402 || error.errCode == 403) {
            fragment.showMessage(
                message = error.errorMsg,
                positiveButtonText = "跳转登陆",
                positiveAction = LoginRedirectAction(fragment),
            )
        }
    }
}
