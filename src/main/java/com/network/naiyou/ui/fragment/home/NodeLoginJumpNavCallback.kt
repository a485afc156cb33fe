/*
 * No-op navigation callback that NodeLoginRedirect hands to jumpByLoginToActivity; invoking it
 * does nothing.
 */
package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController

internal object NodeLoginJumpNavCallback : (NavController) -> Unit {
    override fun invoke(nav: NavController) {
        // Intentional no-op.
    }
}
