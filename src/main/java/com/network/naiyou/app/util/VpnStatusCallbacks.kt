/*
 * Observer contract that both status managers call with state changes and traffic figures.
 */
package com.network.naiyou.app.util

interface VpnStatusCallbacks {
	public fun stateChanged(state: Int, profileName: String?, msg:String?);

	public fun  trafficUpdated(profileId: Long, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long);
}
