/*
 * Each call is passed straight to android.util.Log with the same arguments, and that call's result
 * is returned.
 */
package com.network.naiyou.app.util

/**
 * 应用内日志入口：转交 android.util.Log，调用方只需换 import。
 */
object Log {

    fun d(tag: String, msg: String): Int = android.util.Log.d(tag, msg)

    fun w(tag: String, msg: String): Int = android.util.Log.w(tag, msg)

    fun w(tag: String, msg: String, tr: Throwable?): Int = android.util.Log.w(tag, msg, tr)

    fun e(tag: String, msg: String): Int = android.util.Log.e(tag, msg)

    fun e(tag: String, msg: String, tr: Throwable?): Int = android.util.Log.e(tag, msg, tr)
}
