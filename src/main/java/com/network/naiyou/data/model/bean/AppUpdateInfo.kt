/*
 * Holds five string fields giving an app's name, version, download details and message.
 */
package com.network.naiyou.data.model.bean

data class AppUpdateInfo(
    val appname: String,
    val appversion: String,
    val appdownload: String,
    val appmsg: String,
    val appdown: String
)
