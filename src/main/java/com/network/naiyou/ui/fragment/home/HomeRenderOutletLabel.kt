/*
 * Maps the label "GLOBAL" to "全局" for display and returns every other string unchanged.
 */
package com.network.naiyou.ui.fragment.home

object HomeRenderOutletLabel : (String) -> CharSequence {
    override fun invoke(code: String) = if (code == "GLOBAL") "全局" else code
}
