/*
 * Zero-argument action for the settings screen that opens the VeloDebug screen with its page
 * argument set to the rules page.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.R
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction

/** 调试入口"规则调试"——打开 VeloDebug 的 "rules" 页 */
internal class OpenVeloDebugRules(private val fragment: VeloSettingsFragment) : () -> Unit {
    override fun invoke() {
        fragment.nav().navigateAction(
            R.id.action_to_veloDebug, VeloDebugFragment.args(VeloDebugFragment.PAGE_RULES),
        )
    }
}
