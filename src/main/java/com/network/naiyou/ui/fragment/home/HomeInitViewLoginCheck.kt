/*
 * When invoked, it does nothing if the fragment is gone. A logged-in user gets the loading state
 * and a system-config request. Anyone else is sent to LoginActivity, with the no-op navigation
 * action as the follow-up.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.ext.jumpByLoginToActivity
import com.network.naiyou.app.ext.showLoading
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.ui.activity.LoginActivity
import java.lang.ref.WeakReference
import me.hgj.jetpackmvvm.ext.nav

/**
 * Login check callback for HomeFragment.initView; holds the fragment only weakly.
 */
class HomeInitViewLoginCheck(
    private val fragRef: WeakReference<HomeFragment>
) : () -> Unit {
    override fun invoke() {
        fragRef.get()?.run {
            if (CacheUtil.isLogin()) {
                loadsir.showLoading()
                requesthomeViewModel.getSysConfig(CacheUtil.getUserName(), CacheUtil.getPassWord())
            } else {
                jumpByLoginToActivity(nav(), mActivity, LoginActivity().javaClass, action = HomeInitViewNavAction)
            }
        }
    }
}
