package com.network.naiyou.ui.fragment.home

/**
 * Same as the Google probe but for a different host, through the same SOCKS port.
 */
internal suspend fun youtubeDeferredProbe(fragment: HomeFragment, socksPort: Int): Boolean =
	fragment.probeWithRetry("www.youtube.com", socksPort)
