package com.network.naiyou.app.ext

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import com.network.naiyou.app.network.EntryLauncher
import com.network.naiyou.app.util.CacheUtil
import kotlinx.coroutines.launch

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

/** Opens the back end's page [to] (an [EntryLauncher] target) in the browser, or shows why it cannot. */
fun Fragment.openEntry(to: String) {
    lifecycleScope.launch {
        when (val result = EntryLauncher.fetch(to)) {
            is EntryLauncher.Result.Ok -> startActivity(Intent(Intent.ACTION_VIEW, result.uri))
            is EntryLauncher.Result.Fail -> showMessage(result.message)
        }
    }
}
