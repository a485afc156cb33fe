/*
 * Exercises the node diagnostics screen, opened for one node with NodeDiagFragment.args, under a
 * Wi-Fi or mobile network set through Robolectric's ConnectivityManager shadow. Each check reads
 * the six result rows, the run/stop button and the log. With the core running on Wi-Fi, a full run
 * leaves every row in the failure colour and puts the core's error in the log. On mobile data, the
 * run first asks about speed tests. A stop with no service running then lets the current test time
 * out while the rest are cancelled, after which log copy and clear are checked.
 */
package com.network.naiyou.ui.fragment.proxy

import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.network.naiyou.R
import com.network.naiyou.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class NodeDiagFragmentTest {

    @Before
    fun setUp() = signIn()

    /**
     * The expected row order; it is compared with rows().keys, which keeps the insertion order
     * because associate builds a LinkedHashMap.
     */
    private val titles = listOf("延迟", "TCP 中继延迟", "UDP 中继延迟", "NAT 类型", "下载测速", "上传测速")

    /**
     * Only the activity is needed here, so the nav controller is dropped.
     */
    private fun open(): AppCompatActivity =
        openScreen(resId("nodeDiagFragment"), NodeDiagFragment.args("香港 01", "vless · 亚洲")).first

    /** Status text and colour of each test row, by title. */
    private fun AppCompatActivity.rows(): Map<String, Pair<String, Int>> {
        val list = findViewById<LinearLayout>(R.id.diag_list)
        // Rows are keyed by title, so two rows with the same title would collapse into one entry,
        // the last one winning.
        return (0 until list.childCount).map { list.getChildAt(it) }.associate { row ->
            val status = row.findViewById<TextView>(R.id.diag_status)
            row.findViewById<TextView>(R.id.diag_title).text.toString() to
                (status.text.toString() to status.currentTextColor)
        }
    }

    /** Makes the active network a Wi-Fi or a mobile one. */
    private fun network(transport: Int) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        // The capabilities are attached to the current active network, which is the one the screen
        // sees.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun AppCompatActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun aRunThroughTheServiceShowsEachTestsFailureFromTheCore() {
        // On Wi-Fi the run starts without the mobile-data prompt that the other test answers.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // The try/finally ensures stopVeloCore runs even if an assertion fails, so the core is
        // shut down before the next test.
        val service = startVeloCore()
        try {
            val activity = open()
            assertEquals("香港 01", activity.findViewById<TextView>(R.id.diag_node).text)
            activity.click(R.id.diag_all)
            // While the queue runs, the same button reads 停止 and acts as stop.
            assertEquals("停止", activity.findViewById<TextView>(R.id.diag_all).text)
            // The stand-in core measures nothing: every test ends failed (red), none times out here.
            waitUntil(60_000) { activity.findViewById<TextView>(R.id.diag_all).text == "全部测试" }
            val rows = activity.rows()
            assertEquals(titles, rows.keys.toList())
            // Every row must carry the failure colour and a non-blank status other than 等待超时, so
            // each result came from the core rather than from a timeout.
            rows.forEach { (title, status) ->
                assertEquals(title, 0xFFD93A3A.toInt(), status.second)
                assertTrue(title, status.first.isNotBlank() && status.first != "等待超时")
            }
            // The UDP row shows the core's reason after the 不通： prefix.
            assertEquals("不通：unavailable", rows.getValue("UDP 中继延迟").first)
            val log = activity.findViewById<TextView>(R.id.diag_log).text.toString()
            assertTrue(log, log.contains("[error]") && log.contains("this core carries no traffic"))
        } finally {
            stopVeloCore(service)
        }
    }

    @Test
    fun onMobileDataSpeedTestsNeedConsentAndAnUnansweredTestTimesOut() {
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val activity = open()

        // On mobile data the first click opens a consent dialog; answering 跳过测速 leaves 下载测速 with
        // an empty status while 延迟 runs and NAT 类型 waits.
        activity.click(R.id.diag_all)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("跳过测速", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(getMainLooper()).idle()
        var rows = activity.rows()
        assertEquals("测试中…", rows.getValue("延迟").first)
        assertEquals("等待中…", rows.getValue("NAT 类型").first)
        assertEquals("", rows.getValue("下载测速").first)

        // Stop marks the queue cancelled; with no service running, the current test gives up.
        activity.click(R.id.diag_all)
        // Advancing the fake clock by 16 s is enough for the waiting test's timeout to fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16))
        rows = activity.rows()
        assertEquals("等待超时", rows.getValue("延迟").first)
        assertEquals("已取消", rows.getValue("TCP 中继延迟").first)
        assertEquals("全部测试", activity.findViewById<TextView>(R.id.diag_all).text)

        val log = activity.findViewById<TextView>(R.id.diag_log).text.toString()
        // The log holds only the 延迟 section header and its timeout error; the cancelled tests add
        // nothing.
        assertEquals("—— 延迟（香港 01）——\n[error] 等待超时", log)
        // Copy must place exactly the log text on the clipboard.
        activity.click(R.id.diag_log_copy)
        val clip = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(log, clip.primaryClip!!.getItemAt(0).text.toString())
        // Clear replaces the log with the hint that starts with 点击「测试」.
        activity.click(R.id.diag_log_clear)
        assertTrue(activity.findViewById<TextView>(R.id.diag_log).text.startsWith("点击「测试」"))
    }
}
