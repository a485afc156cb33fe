/*
 * Writes a non-empty geoip URL to the store under velo_geoip_url, or resets that key through
 * VeloSettings. Either way it then re-renders the fragment.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.VeloSettings

// 空串表示恢复默认下载地址。
private class GeoipUrlSaver(private val fragment: VeloSettingsFragment) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.isEmpty()) {
            VeloSettings.reset("velo_geoip_url")
        } else {
            fragment.store.encode("velo_geoip_url", value)
        }
        fragment.render()
    }
}
