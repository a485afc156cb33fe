/*
 * A stateless action that asks the VPNStatusManager singleton to delete its status callbacks.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.util.VPNStatusManager

internal object DeleteStatusCallbacksAction : () -> Unit {
	override fun invoke() {
		VPNStatusManager.get().deleteStatusCallbacks()
	}
}
