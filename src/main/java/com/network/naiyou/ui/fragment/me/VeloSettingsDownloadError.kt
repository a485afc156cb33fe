/*
 * Turns an exception from VeloGeo.download into a message string, with a fixed fallback text when
 * the exception message is null.
 */
package com.network.naiyou.ui.fragment.me

import android.content.Context
import com.network.naiyou.bg.kernel.velo.VeloGeo

/** 下载失败时返回错误文案；成功返回 null。 */
fun downloadError(app: Context, name: String, custom: String?): String? = try {
    VeloGeo.download(app, name, custom); null
} catch (e: Exception) { e.message ?: "下载失败" }
