package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController

// jumpByLoginToActivity() callback - empty no-op
object EmptyNavCallback2 : (NavController) -> Unit {
    /**
     * Empty body, so LoginRedirectAction2's login jump adds no follow-up navigation.
     */
    override fun invoke(nav: NavController) {}
}
