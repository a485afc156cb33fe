package com.network.naiyou.ui.fragment.home

import android.content.Context
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import com.network.naiyou.bg.kernel.config.ProxyStateInfo
import com.network.naiyou.bg.kernel.config.offlineState

/**
 * Renders the home config and pairs it with its offline proxy state.
 */
internal suspend fun Context.renderPolicyBar(): Pair<KernelConfigRenderer.Result?, Map<String, ProxyStateInfo>> {
    val render = KernelConfigRenderer.render(this, true)
    // The offline state is derived from this same render result, so both describe one snapshot.
    return render to offlineState(render)
}
