package com.network.naiyou.ui.fragment.home

/**
 * Probes a fixed host with retries, through the local SOCKS port the caller passes.
 */
internal suspend fun googleDeferredProbe(fragment: HomeFragment, socksPort: Int): Boolean =
	fragment.probeWithRetry("www.google.com", socksPort)
