package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.ext.jumpByLoginToActivity
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.ui.activity.LoginActivity
import me.hgj.jetpackmvvm.ext.nav

// showMessage "跳转登陆" action
class LoginRequiredRedirect(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() {
        // Login flag is cleared first, so the cached session counts as ended before the login
        // screen opens.
        CacheUtil.isLogin = false
        jumpByLoginToActivity(
            fragment.nav(),
            fragment.mActivity,
            LoginActivity().javaClass,
            LoginRequiredNavCallback,
        )
    }
}
