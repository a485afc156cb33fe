package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController

/** Empty post-login navigation callback. */
internal object LoginJumpNavCallback : (NavController) -> Unit {
    /**
     * Passed to jumpByLoginToActivity, so no extra step runs on navigation.
     */
    override fun invoke(nav: NavController) {
        // Intentional no-op.
    }
}
