/*
 * Zero-argument callback that calls the fragment's buy method when invoked.
 */
package com.network.naiyou.ui.fragment.home

internal class BuyAction(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.buy()
    }
}
