/*
 * Adds two entry rows to the fragment's page, DNS groups and then DNS rules. Each row shows how
 * many entries the held routing has and opens a sub-page when tapped.
 */
package com.network.naiyou.ui.fragment.me

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.network.naiyou.R
import com.network.naiyou.bg.kernel.velo.DnsRouting

import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction

internal class DnsLinkRows(
    private val dns: DnsRouting,
    private val fragment: VeloSettingsFragment,
) : () -> Unit {
    override fun invoke() {
        link("DNS 组", dns.groups.size, VeloSettingsFragment.PAGE_DNS_GROUPS)
        link("DNS 规则", dns.rules.size, VeloSettingsFragment.PAGE_DNS_RULES)
    }

    // 带计数和箭头的入口行，点击跳到对应的子设置页
    private fun link(title: String, count: Int, target: String) {
        // The cast requires fragment.row to return a LinearLayout that holds a view with id arrow;
        // any other type throws ClassCastException here.
        val row = fragment.row(title, null) as LinearLayout
        val arrow = row.findViewById<ImageView>(R.id.arrow)
        arrow.visibility = View.VISIBLE
        val countView = TextView(fragment.requireContext())
        countView.text = count.toString()
        countView.setPadding(fragment.dp(8), 0, fragment.dp(8), 0)
        // Inserting at the arrow's index puts the count just before it: an arrow at index 2 moves
        // to 3 and the count takes 2.
        row.addView(countView, row.indexOfChild(arrow))
        row.setOnClickListener {
            // Re-enters the same settings destination, carrying the target page key through
            // VeloSettingsFragment.args.
            fragment.nav().navigateAction(R.id.action_to_veloSettings, VeloSettingsFragment.args(target))
        }
    }
}
