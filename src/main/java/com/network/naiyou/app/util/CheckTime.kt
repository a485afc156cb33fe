/*
 * Estimates how far the device clock drifts from network time by sending HEAD requests to a fixed
 * list of sites and reading each response's HTTP Date header. Sources are tried in order, and the
 * first one that returns a Date decides the result. A failure or a missing header only adds a line
 * to the details and moves on to the next source.
 */
package com.network.naiyou.app.util

import com.network.naiyou.app.util.EnvironmentCheck.Level
import com.network.naiyou.app.util.EnvironmentCheck.Result
import com.network.naiyou.app.util.EnvironmentCheck.title

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** 本机时间 vs 网络时间（HTTP Date 头取标准时间），偏差过大影响 VMess/REALITY 握手。 */
internal suspend fun checkTime(): Result = withContext(Dispatchers.IO) {
    val sources = listOf(
        "https://www.baidu.com",
        "https://www.qq.com",
        "http://www.msftconnecttest.com/connecttest.txt",
    )
    val lines = mutableListOf<String>()
    // Derived from the shared client, so it keeps the 4-second connect and read limits and the
    // no-retry policy while capping each whole call at 6 seconds.
    val cli = directHttp.newBuilder().callTimeout(6, TimeUnit.SECONDS).build()
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    for (src in sources) {
        try {
            val t0 = System.currentTimeMillis()
            val dateHeader = cli.newCall(Request.Builder().url(src).head().build()).execute().use { it.headers.getDate("Date") }
            val t1 = System.currentTimeMillis()
            if (dateHeader == null) { lines += "$src：没有返回时间"; continue }
            // Local time is taken at the midpoint of the round trip, assuming the server stamped
            // Date halfway. For example, t0=1000 and t1=1400 give 1200.
            val local = t0 + (t1 - t0) / 2
            // A positive value means the device is ahead. For example, a local time of 1200
            // against a Date of 0 gives 1.2 seconds.
            val driftSec = (local - dateHeader.time) / 1000.0
            val direction = if (driftSec >= 0) "快" else "慢"
            val mag = String.format("%.0f", kotlin.math.abs(driftSec))
            val drift = "本机比网络时间$direction $mag 秒"
            lines += "参考 ${Request.Builder().url(src).build().url.host}，网络时间 ${sdf.format(dateHeader)}，本机 ${sdf.format(Date(local))}"
            // Returns on the first usable source. For example, a drift of 45 seconds exceeds 30
            // but not 90, so the level is WARN.
            return@withContext when {
                kotlin.math.abs(driftSec) > 90 -> Result("time", title("time"), Level.FAIL, "$drift，VMess / REALITY 等协议会握手失败，请在系统设置里开启「自动设置日期和时间」。", lines)
                kotlin.math.abs(driftSec) > 30 -> Result("time", title("time"), Level.WARN, "$drift，建议开启「自动设置日期和时间」。", lines)
                else -> Result("time", title("time"), Level.OK, if (kotlin.math.abs(driftSec) < 3) "正常，与网络时间一致。" else "$drift，在正常范围内。", lines)
            }
        } catch (e: Exception) {
            lines += "$src：${e.message ?: e.javaClass.simpleName}"
        }
    }
    // Reached only when every source threw or returned no Date header.
    Result("time", title("time"), Level.WARN, "无法获取网络时间（直连访问失败），未能检测。", lines)
}
