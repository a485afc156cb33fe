/*
 * Trims the input; "  system " becomes 系统 DNS, and any other value is shown trimmed.
 */
package com.network.naiyou.ui.fragment.me

private object DnsSummaryFormatter : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence = if (value.trim() == "system") "系统 DNS" else value.trim()
}
