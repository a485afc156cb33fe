/*
 * Pauses the kernel when the screen turns off.
 */
package com.network.naiyou.bg

suspend fun screenOffJob() { ProxyServiceManager.kernel.setPaused(true) }
