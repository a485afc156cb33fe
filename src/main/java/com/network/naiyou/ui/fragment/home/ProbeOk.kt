/*
 * Delegates to the fragment's proxy probe for the host and port and returns its boolean result.
 */
package com.network.naiyou.ui.fragment.home

internal suspend fun probeOk(fragment: HomeFragment, host: String, port: Int): Boolean {
	return fragment.probeViaProxy(host, port)
}
