/*
 * Passed to jumpByLoginToActivity when the caller needs nothing done with the NavController.
 */
package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController

// jumpByLoginToActivity() callback - empty no-op
object EmptyNavCallback : (NavController) -> Unit {
    override fun invoke(nav: NavController) {}
}
