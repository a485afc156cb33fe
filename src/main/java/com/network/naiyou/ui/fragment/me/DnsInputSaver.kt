/*
 * Normalizes the raw text, builds a DNS routing with the injected update function, and saves it
 * through the fragment. It re-renders only when saveDns returns true.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.DnsRouting

// DNS 字段保存：读字符串 → 规范化 → 写回，成功后重绘
private class DnsInputSaver(
    private val fragment: VeloSettingsFragment,
    private val update: (String) -> DnsRouting,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        if (fragment.saveDns(update(DnsRouting.normalize(raw)))) fragment.render()
    }
}
