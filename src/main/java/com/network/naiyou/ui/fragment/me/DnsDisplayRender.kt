/*
 * A suspending function object that, for any coroutine scope passed in, calls
 * KernelConfigRenderer.render with the app context and true and returns its nullable result.
 */
package com.network.naiyou.ui.fragment.me

import android.content.Context

import com.network.naiyou.bg.kernel.config.KernelConfigRenderer

import kotlinx.coroutines.CoroutineScope

// 在协程中渲染内核配置
private class DnsDisplayRender(private val app: Context) : suspend (CoroutineScope) -> KernelConfigRenderer.Result? {
    override suspend fun invoke(scope: CoroutineScope) = KernelConfigRenderer.render(app, true)
}
