/*
 * Zero-argument callback that calls the fragment's ticket method when invoked.
 */
package com.network.naiyou.ui.fragment.home

internal class TicketAction(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.ticket()
    }
}
