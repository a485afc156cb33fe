package com.network.naiyou.app.extension

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.Locale

/** 短 Toast；不在主线程调用时转到主线程显示。 */
fun Context.toast(message: CharSequence) {
    showToast(this, message)
}

/** 短 Toast，文案取字符串资源。 */
fun Context.toast(message: Int) {
    showToast(this, getString(message))
}

/** 短 Toast（非扩展写法）；JVM 名另起，以免与 Context.toast(CharSequence) 撞签名。 */
@JvmName("toastIn")
fun toast(context: Context, message: CharSequence) {
    showToast(context, message)
}

private fun showToast(context: Context, message: CharSequence) {
    // The application context outlives the caller, so a toast posted from a stopping service
    // still shows.
    val app = context.applicationContext ?: context
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
    } else {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
        }
    }
}

private const val KB = 1024.0
private const val MB = KB * 1024
private const val GB = MB * 1024

/** 字节/秒 → "512 B/s"、"1.5 KB/s"、"2.00 MB/s" 这样的速率文案。 */
fun Long.toSpeedString(): String = toTrafficString() + "/s"

private fun Long.toTrafficString(): String = when {
    this < KB -> "$this B"
    this < MB -> String.format(Locale.US, "%.1f KB", this / KB)
    this < GB -> String.format(Locale.US, "%.2f MB", this / MB)
    else -> String.format(Locale.US, "%.2f GB", this / GB)
}
