package com.network.naiyou.app.ext

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** The one loading dialog on screen, if any. */
private var loadingDialog: AlertDialog? = null
private var loadingText: TextView? = null

/**
 * Shows the loading dialog with [message] over [activity]. A dialog already showing over the same
 * activity just takes the new message; one left over another activity is closed first.
 */
fun showLoadingExt(activity: Activity, message: String = "请求网络中...") {
    if (activity.isFinishing || activity.isDestroyed) return
    val shown = loadingDialog
    if (shown != null && shown.isShowing && shown.ownerActivity === activity) {
        loadingText?.text = message
        return
    }
    dismissLoadingExt()
    val density = activity.resources.displayMetrics.density
    val padding = (20 * density).toInt()
    val text = TextView(activity).apply {
        text = message
        setPadding(padding, 0, 0, 0)
    }
    val content = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(padding, padding, padding, padding)
        addView(ProgressBar(activity))
        addView(text)
    }
    val dialog = AlertDialog.Builder(activity)
        .setView(content)
        .setCancelable(true)
        .create()
    dialog.setCanceledOnTouchOutside(false)
    dialog.setOwnerActivity(activity)
    dialog.show()
    loadingDialog = dialog
    loadingText = text
}

/** Closes the loading dialog (the one over [activity], or any when null). */
fun dismissLoadingExt(activity: Activity? = null) {
    val dialog = loadingDialog ?: return
    if (activity != null && dialog.ownerActivity !== activity) return
    val owner = dialog.ownerActivity
    if (dialog.isShowing && owner != null && !owner.isDestroyed) dialog.dismiss()
    loadingDialog = null
    loadingText = null
}
