/*
 * Builds the list of other installed apps that request the INTERNET permission, for choosing apps
 * to proxy. The list is wrapped in an RxJava Observable, so PackageManager is read only when a
 * subscriber arrives.
 */
package com.network.naiyou.app.util

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import rx.Observable

/**
 * 已安装应用列表（分应用代理用）。
 */
object AppManagerUtil {

    /**
     * 申请了 INTERNET 权限的已安装应用（不含本应用，本应用的流量不走自己的隧道），
     * isSelected 均为 0。订阅时才读取，读取在订阅所在线程进行。
     */
    fun rxLoadNetworkAppList(context: Context): Observable<List<AppInfo>> =
        Observable.fromCallable { loadNetworkAppList(context) }

    private fun loadNetworkAppList(context: Context): List<AppInfo> {
        val pm = context.packageManager
        val apps = ArrayList<AppInfo>()
        @Suppress("DEPRECATION")
        val packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        for (pkg in packages) {
            // Packages without an ApplicationInfo, or with no requested permissions at all, are
            // skipped rather than counted as network apps.
            val appInfo = pkg.applicationInfo ?: continue
            if (pkg.packageName == context.packageName) continue
            val permissions = pkg.requestedPermissions ?: continue
            if (!permissions.contains(Manifest.permission.INTERNET)) continue
            // Labels and icons are loaded right away for each match, so the cost grows with the
            // number of network apps installed.
            apps += AppInfo(
                appName = appInfo.loadLabel(pm).toString(),
                packageName = pkg.packageName,
                appIcon = appInfo.loadIcon(pm),
                isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                isSelected = 0
            )
        }
        return apps
    }
}
