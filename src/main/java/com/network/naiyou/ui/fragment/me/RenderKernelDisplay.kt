/*
 * Gives the configuration row a suspendable way to render the current kernel configuration.
 */
package com.network.naiyou.ui.fragment.me

import android.content.Context
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer

/**
 * 「sing-box 配置」行：通过 [KernelConfigRenderer.render] 渲染当前配置以供显示。
 */
internal class RenderKernelDisplay(private val app: Context) {
    /**
     * Passes true as the second argument and returns the renderer's nullable result unchanged.
     */
    suspend fun run(): KernelConfigRenderer.Result? =
        KernelConfigRenderer.render(app, true)
}
