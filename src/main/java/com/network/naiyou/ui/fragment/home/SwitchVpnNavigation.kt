/*
 * Navigation callback whose invoke ignores the NavController and does nothing.
 */
package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController

internal object SwitchVpnNavigation : (NavController) -> Unit {
    override fun invoke(nav: NavController) {
        // Intentional no-op.
    }
}
