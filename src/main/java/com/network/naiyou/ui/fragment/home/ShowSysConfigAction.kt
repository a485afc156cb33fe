/*
 * Reload action that reaches its fragment through a weak reference. When logged in, it shows
 * loading on loadsir and requests the system config with the cached user name and password;
 * otherwise it opens LoginActivity with LoginNavCallbackInit.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.ext.jumpByLoginToActivity
import com.network.naiyou.app.ext.showLoading
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.ui.activity.LoginActivity
import java.lang.ref.WeakReference
import me.hgj.jetpackmvvm.ext.nav

// Reload action: fetch the system config when logged in, otherwise go to login
class ShowSysConfigAction(private val fragRef: WeakReference<HomeFragment>) : () -> Unit {
    override fun invoke() {
        // A cleared reference means the fragment is gone, so the action returns without doing
        // anything.
        val fragment = fragRef.get() ?: return
        if (CacheUtil.isLogin) {
            showLoading(fragment.loadsir)
            fragment.requesthomeViewModel.getSysConfig(CacheUtil.userName, CacheUtil.passWord)
        } else {
            jumpByLoginToActivity(
                fragment.nav(),
                fragment.mActivity,
                LoginActivity().javaClass,
                LoginNavCallbackInit,
            )
        }
    }
}
