package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController

// jumpByLoginToActivity() callback - empty no-op
object LoginRequiredNavCallback : (NavController) -> Unit {
    /**
     * Empty body, so LoginRequiredRedirect's login jump adds no follow-up navigation.
     */
    override fun invoke(nav: NavController) {}
}
