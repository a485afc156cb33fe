package com.network.naiyou.bg.kernel.config

import com.network.naiyou.app.util.GroupSelectionStore

/**
 * The saved group choices as they apply to [render]: the render's selected node overrides the saved
 * choice of the manual group (or the local group, for a local profile) that holds it.
 */
fun GroupSelectionStore.resolved(render: KernelConfigRenderer.Result): Map<String, String> {
    val out = LinkedHashMap(all())
    val selected = render.selectedName ?: return out
    listOfNotNull(render.manualGroup, render.localGroup)
        .firstOrNull { g -> render.groups.any { it.name == g && selected in it.proxies } }
        ?.let { out[it] = selected }
    return out
}
