package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController

// Navigation callback used by ProxyClick.switchVpn - empty no-op
object SwitchVpnNavCallback : (NavController) -> Unit {
    /**
     * Ignores the NavController, so passing this adds no navigation step.
     */
    override fun invoke(nav: NavController) {}
}
