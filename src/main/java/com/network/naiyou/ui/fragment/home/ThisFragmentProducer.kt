/*
 * Supplies the fragment it was built with and returns that same instance on every call.
 */
package com.network.naiyou.ui.fragment.home

import androidx.fragment.app.Fragment

internal class ThisFragmentProducer(private val fragment: Fragment) :
	() -> Fragment {
	override fun invoke(): Fragment = fragment
}
