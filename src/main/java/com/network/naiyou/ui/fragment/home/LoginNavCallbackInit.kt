/*
 * Callback that ShowSysConfigAction hands to jumpByLoginToActivity; it ignores the NavController
 * it receives.
 */
package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController

// jumpByLoginToActivity() callback - empty no-op
object LoginNavCallbackInit : (NavController) -> Unit {
    override fun invoke(nav: NavController) {}
}
