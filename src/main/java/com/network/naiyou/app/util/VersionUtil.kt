package com.network.naiyou.app.util

import android.content.Context

/**
 * 版本号工具。
 */
object VersionUtil {

    private val DIGITS = Regex("\\d+")

    /** 已安装的 versionName；取不到时为 null。 */
    fun getVersionName(context: Context?): String? {
        if (context == null) return null
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
    }

    /**
     * a 是否比 b 新。按 "." 分段逐段比数值（段内取第一串数字，缺的段算 0），
     * 所以 "1.10" 新于 "1.9"，"1.2" 与 "1.2.0" 相同。b 为空时，只要 a 有数字就算新。
     */
    fun isNewerThan(a: String?, b: String?): Boolean {
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val p = x.getOrElse(i) { 0L }
            val q = y.getOrElse(i) { 0L }
            if (p != q) return p > q
        }
        return false
    }

    private fun parts(version: String?): List<Long> {
        if (version.isNullOrBlank()) return emptyList()
        return version.trim().split('.').map { part ->
            // A run of digits too long for a Long counts as the largest value.
            DIGITS.find(part)?.value?.let { it.toLongOrNull() ?: Long.MAX_VALUE } ?: 0L
        }
    }
}
