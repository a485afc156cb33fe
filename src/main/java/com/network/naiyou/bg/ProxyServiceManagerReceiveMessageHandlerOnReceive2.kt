package com.network.naiyou.bg

/**
 * Clears the paused flag that the pause handler sets.
 */
suspend fun proxyServiceManagerReceiveMessageHandlerOnReceive2() { ProxyServiceManager.kernel.isPaused = false }
