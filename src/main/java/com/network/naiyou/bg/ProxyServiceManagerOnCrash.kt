/*
 * Kernel crash callback that passes every crash on to handleKernelCrash.
 */
package com.network.naiyou.bg

private val onCrash: () -> Unit = {
    ProxyServiceManager.handleKernelCrash()
}
