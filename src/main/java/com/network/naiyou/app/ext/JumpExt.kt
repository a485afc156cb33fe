package com.network.naiyou.app.ext

import android.app.Activity
import android.content.Intent
import androidx.navigation.NavController
import com.network.naiyou.app.util.CacheUtil

/**
 * Runs [action] when a user is logged in; otherwise opens [clazz] (the login screen) from
 * [activity].
 */
@JvmName("jumpByLoginToActivityFrom")
fun NavController.jumpByLoginToActivity(
    activity: Activity,
    clazz: Class<*>,
    action: (NavController) -> Unit = {}
) {
    if (CacheUtil.isLogin()) {
        action(this)
    } else {
        activity.startActivity(Intent(activity, clazz))
    }
}

/** [NavController.jumpByLoginToActivity] with the controller as the first argument. */
fun jumpByLoginToActivity(
    nav: NavController,
    activity: Activity,
    clazz: Class<*>,
    action: (NavController) -> Unit = {}
) {
    nav.jumpByLoginToActivity(activity, clazz, action)
}
