/*
 * Navigation callback that opens the current URL with an ACTION_VIEW intent. The URL is read from
 * a shared reference when invoked, so later writes take effect.
 */
package com.network.naiyou.ui.fragment.home

import android.content.Intent
import android.net.Uri
import androidx.navigation.NavController
import kotlin.jvm.internal.Ref

internal class TicketNavigation(
	private val url: Ref.ObjectRef<String>,
	private val fragment: HomeFragment
) : (NavController) -> Unit {
	override fun invoke(it: NavController) {
		// When the URL is empty, nothing is launched.
		if (url.element.length > 0) {
			fragment.mActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.element)))
		}
	}
}
