package com.network.naiyou.ui.fragment.home

/**
 * Outlet label: "GLOBAL" shows as "全局", any other code is shown verbatim.
 */
internal object OutletLabel : (String) -> CharSequence {
    /**
     * Exact, case-sensitive match: "global" is shown unchanged.
     */
    override fun invoke(code: String): CharSequence = if (code == "GLOBAL") "全局" else code
}
