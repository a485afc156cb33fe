/*
 * Navigation callback that moves from the main fragment to the node list through the
 * action_mainFragement_to_nodeFragment route.
 */
package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController
import com.network.naiyou.R
import me.hgj.jetpackmvvm.ext.navigateAction

internal object SwitchNodeNavigation : (NavController) -> Unit {
    override fun invoke(nav: NavController) {
        nav.navigateAction(R.id.action_mainFragement_to_nodeFragment)
    }
}
