package com.network.naiyou.app.util

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 读取本应用自身的日志：通过 `logcat -s CORE_TAG:V` 只取该 TAG。
 */
object LogcatReader {
    /** 要单独收集/展示的日志 TAG。 */
    const val CORE_TAG = "NaiyouCore"
    /** 传给 logcat 的过滤参数：-s 只显示这些 TAG。 */
    private val TAG_FILTER = arrayOf("-s", "$CORE_TAG:V")
    /** naiyou.logcat (JVM property): the logcat program where Android's is absent (e.g. stubs/bin/logcat). */
    private val LOGCAT get() = System.getProperty("naiyou.logcat") ?: "logcat"

    // IP 脱敏：IPv4 / IPv6 整组替换为 ***
    private val IPV4 = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b")
    /**
     * This also matches colon-separated digits such as "12:34:56", so maskIps filters matches.
     */
    private val IPV6 = Regex("\\b[0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,}\\b")

    @Volatile
    private var tailProcess: Process? = null
    /** Counts stopTail calls: a tail thread keeps its process only while no stop came after its start. */
    @Volatile
    private var tailGen = 0
    /**
     * Lines the last snapshot read: logcat prints its buffer again before it follows, so the tail
     * skips as many.
     */
    @Volatile
    private var dumped = 0

    /**
     * 一次性抓取本应用 CORE_TAG 的历史（`logcat -d -v time -s CORE_TAG:V`），最多保留最后 maxLines 行。
     */
    fun snapshot(maxLines: Int = 2000): List<String> = try {
        val process = ProcessBuilder(listOf(LOGCAT, "-d", "-v", "time") + TAG_FILTER)
            .redirectErrorStream(true).start()
        // Output is read to EOF before waitFor, so the dump is never stalled on a full pipe.
        val out = process.inputStream.bufferedReader().useLines { it.toList() }
        process.waitFor()
        dumped = out.size
        if (out.size > maxLines) out.subList(out.size - maxLines, out.size) else out
    } catch (e: Exception) {
        listOf("读取日志失败: ${e.message}")
    }

    /** 持续尾随本应用 CORE_TAG 新日志行，回调 [onLine]。 */
    fun startTail(onLine: (String) -> Unit) {
        // Only one tail runs at a time. Destroying the previous process ends its reader thread.
        stopTail()
        val gen = tailGen
        Thread {
            try {
                val process = ProcessBuilder(listOf(LOGCAT, "-v", "time") + TAG_FILTER)
                    .redirectErrorStream(true).start()
                // A stopTail (or another startTail) since this call has already ended this tail.
                synchronized(this) {
                    if (gen != tailGen) process.destroy() else tailProcess = process
                }
                var skip = dumped
                BufferedReader(InputStreamReader(process.inputStream)).use { r ->
                    while (true) {
                        val line = r.readLine() ?: break
                        if (skip-- > 0) continue
                        // Called on the tail thread, not the main thread.
                        onLine(line)
                    }
                }
            } catch (e: Exception) {
                Log.w("LogcatReader", "tail ended: ${e.message}")
            }
        }.apply { isDaemon = true }.start()
    }

    @Synchronized
    fun stopTail() {
        tailGen++
        try { tailProcess?.destroy() } catch (_: Exception) {}
        tailProcess = null
    }

    /** 清空日志缓冲。 */
    fun clear() {
        try { ProcessBuilder(LOGCAT, "-c").start().waitFor() } catch (_: Exception) {}
    }

    /** IP 脱敏 */
    fun maskIps(line: String): String {
        // IPv4 is masked first, so dotted addresses never reach the IPv6 pass.
        val ipv4Masked = line.replace(IPV4, "***.***.***.***")
        return ipv4Masked.replace(IPV6) { m ->
            // 含 :: 或含十六进制字母的才打码；不含 :: 的纯数字（如时间）保留原样
            if (m.value.contains("::") || m.value.any { it in 'a'..'f' || it in 'A'..'F' }) "***:***:***" else m.value
        }
    }
}
