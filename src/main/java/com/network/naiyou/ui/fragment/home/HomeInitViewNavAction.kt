/*
 * A no-op navigation callback that does nothing with any NavController.
 */
package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController

object HomeInitViewNavAction : (NavController) -> Unit {
    override fun invoke(nav: NavController) {
    }
}
