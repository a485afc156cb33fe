/*
 * Sets the cached login flag to false before jumping from the home fragment to LoginActivity with
 * jumpByLoginToActivity and the no-op NodeLoginJumpNavCallback.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.ext.jumpByLoginToActivity
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.ui.activity.LoginActivity
import me.hgj.jetpackmvvm.ext.nav

internal class NodeLoginRedirect(
    private val fragment: HomeFragment
) : () -> Unit {
    override fun invoke() {
        CacheUtil.setIsLogin(false)
        fragment.nav().jumpByLoginToActivity(
            fragment.mActivity,
            LoginActivity().javaClass,
            NodeLoginJumpNavCallback
        )
    }
}
