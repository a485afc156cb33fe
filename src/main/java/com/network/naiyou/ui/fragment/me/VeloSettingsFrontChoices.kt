/*
 * Renders the kernel config and builds an insertion-ordered map: each display group keyed as
 * group:name, followed by the hop choices.
 */
package com.network.naiyou.ui.fragment.me

import android.content.Context
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer

/** 前置代理候选：先是分组，再是跳转候选。返回 语义值→显示名。 */
fun buildFrontChoices(app: Context): Map<String, String> {
    val r = KernelConfigRenderer.render(app, true)
    return linkedMapOf<String, String>().apply {
        // A null render result leaves the map empty.
        r?.displayGroups?.forEach { put("group:$it", it) }
        putAll(r?.hopChoices.orEmpty())
    }
}
