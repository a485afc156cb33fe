/*
 * Opens the update's appdown link with an ACTION_VIEW intent, so whichever app on the device
 * handles the URI does the download.
 */
package com.network.naiyou.ui.fragment.home

import android.content.Intent
import android.net.Uri

internal class OpenBrowserDownload(
    private val appdown: String,
    private val fragment: HomeFragment
) : () -> Unit {
    override fun invoke() {
        val uri = Uri.parse(appdown)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        fragment.startActivity(intent)
    }
}
