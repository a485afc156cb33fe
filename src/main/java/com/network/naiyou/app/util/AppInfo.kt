/*
 * Holds one app's name, package, icon and system flag, plus a selection value that can change.
 */
package com.network.naiyou.app.util

import android.graphics.drawable.Drawable

data class  AppInfo(
    val appName: String,
    val packageName: String,
    val appIcon: Drawable,
    val isSystemApp: Boolean,
    var isSelected: Int
)
