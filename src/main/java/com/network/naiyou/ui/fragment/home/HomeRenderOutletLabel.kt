/*
 * Maps the label "GLOBAL" to "全局" for display and returns every other string unchanged.
 */
package com.network.naiyou.ui.fragment.home

object HomeRenderOutletLabel : (String) -> CharSequence {
    override fun invoke(p1: String) = if (p1 == "GLOBAL") "全局" else p1
}
