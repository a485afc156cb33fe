/*
 * A shared navigation callback that ignores the NavController it receives and does nothing.
 */
package com.network.naiyou.ui.fragment.home

import androidx.navigation.NavController

internal object NavigationCallbackNoOp : (NavController) -> Unit {
	override fun invoke(it: NavController) = Unit
}
