/*
 * Handles a failed connect attempt on the home screen. It hides the loading indicator and sets
 * connect_status to a fixed text, then shows one message dialog. The dialog's confirm action is
 * chosen by the error code, and the message comes from the exception.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.ext.jumpByLoginToActivity
import com.network.naiyou.app.ext.showMessage
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.ui.activity.LoginActivity
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.network.AppException

internal class ConnectErrorHandler(private val fragment: HomeFragment) : (AppException) -> Unit {
	override fun invoke(it: AppException) {
		fragment.dismissLoading()
		fragment.mViewModel.connect_status.set("未连接")
		// Codes 402 and 403 lead to login, 445 to buying and 446 to customer service. Code 401
		// sets a dialog title instead of a button text.
		if (it.errCode == 402 || it.errCode == 403) {
			fragment.showMessage(
				msg = it.errorMsg,
				confirmBtnText = "跳转登陆",
				positiveAction = NodeLoginRedirect(fragment)
			)
		} else if (it.errCode == 445) {
			fragment.showMessage(
				msg = it.errorMsg,
				confirmBtnText = "跳转购买",
				positiveAction = BuyAction(fragment)
			)
		} else if (it.errCode == 446) {
			fragment.showMessage(
				msg = it.errorMsg,
				confirmBtnText = "跳转客服",
				positiveAction = TicketAction(fragment)
			)
		} else if (it.errCode == 401) {
			fragment.showMessage(
				msg = it.errorMsg,
				title = "重新登陆",
				positiveAction = RetryLoginRedirect(fragment)
			)
		} else {
			// Any other code, for example 500, clears the cached login flag before jumping to
			// LoginActivity with an empty callback.
			fragment.showMessage(
				msg = it.errorMsg,
				confirmBtnText = "跳转登陆",
				positiveAction = {
					CacheUtil.setIsLogin(false)
					fragment.nav()
						.jumpByLoginToActivity(fragment.mActivity, LoginActivity().javaClass) {

						}
				}
			)
		}
	}
}
