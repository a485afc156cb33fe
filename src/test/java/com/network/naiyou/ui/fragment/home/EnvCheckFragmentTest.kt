package com.network.naiyou.ui.fragment.home

import android.content.ClipboardManager
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.network.naiyou.R
import com.network.naiyou.ui.fragment.hostScreen
import com.network.naiyou.ui.fragment.idleUntil
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The checks reach this machine (naiyou.envcheck.host): a STUN responder answers on the two STUN
 * ports; nothing answers DNS or NTP, so those checks report what they find when no server replies.
 */
@RunWith(RobolectricTestRunner::class)
class EnvCheckFragmentTest {

    /**
     * Binding both ports when the test is built means a port in use fails the test before anything
     * runs.
     */
    private val stun = listOf(3478, 19302).map { DatagramSocket(InetSocketAddress("127.0.0.1", it)) }

    /** Answers each Binding Request with the sender's address in XOR-MAPPED-ADDRESS. */
    private fun serve(socket: DatagramSocket) = Thread {
        val buf = ByteArray(1500)
        while (!socket.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            // Closing the socket in stop makes receive throw, which ends the loop.
            try { socket.receive(p) } catch (e: Exception) { break }
            // The STUN response XORs the port with the top 16 bits of the magic cookie.
            val port = p.port xor 0x2112
            // Each IPv4 byte is XORed with the cookie bytes the request carries at offset 4.
            val ip = p.address.address.mapIndexed { i, b -> (b.toInt() xor buf[4 + i].toInt()).toByte() }
            // The reply is a Binding Success with a 12-byte body. It copies the cookie and
            // transaction ID from request bytes 4 to 19, then adds one XOR-MAPPED-ADDRESS
            // attribute: type 0x0020, length 8, a reserved zero, family 0x01 and the port,
            // followed by the address.
            val resp = byteArrayOf(0x01, 0x01, 0x00, 0x0C) + buf.copyOfRange(4, 20) +
                byteArrayOf(0x00, 0x20, 0x00, 0x08, 0x00, 0x01, (port shr 8).toByte(), port.toByte()) + ip
            socket.send(DatagramPacket(resp, resp.size, p.socketAddress))
        }
    }.apply { isDaemon = true; start() }

    @Before
    fun pointTheChecksHere() {
        // Set before the fragment opens, so every check goes to this machine.
        System.setProperty("naiyou.envcheck.host", "127.0.0.1")
        stun.forEach { serve(it) }
    }

    @After
    fun stop() {
        stun.forEach { it.close() }
        System.clearProperty("naiyou.envcheck.host")
    }

    @Test
    fun aRunSummarisesEachCheckAndCopyPutsTheReportOnTheClipboard() {
        val activity = hostScreen(EnvCheckFragment()).get()
        val summary = activity.findViewById<TextView>(R.id.env_summary)
        // Up to 30 s, since the DNS and NTP checks wait for replies that never come.
        idleUntil(30_000) { "检测完成" in summary.text }

        val rows = activity.findViewById<LinearLayout>(R.id.env_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        val titles = rows.map { it.findViewById<TextView>(R.id.env_title).text.toString() }
        val levels = rows.map { it.findViewById<TextView>(R.id.env_level).text.toString() }
        assertEquals(listOf("DNS", "UDP / NAT", "时间偏差"), titles)
        assertTrue(levels.none { it == "检测中" })
        // The mapped address equals the sender's own address, so the check reads it as a public
        // address held directly.
        assertEquals("UDP 可用,本机直接拥有公网地址", rows[1].findViewById<TextView>(R.id.env_text).text)
        assertEquals("无法获取网络时间", rows[2].findViewById<TextView>(R.id.env_text).text)
        val issues = levels.count { it == "注意" || it == "异常" }
        // The summary counts the rows marked 注意 or 异常; with none it reports no problems.
        assertTrue(summary.text.endsWith(if (issues == 0) "检测完成，未发现问题" else "检测完成，$issues 项需要注意"))

        activity.findViewById<TextView>(R.id.env_copy).performClick()
        val report = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(report.contains("【DNS】") && report.contains("【UDP / NAT】UDP 可用,本机直接拥有公网地址") && report.contains("【时间偏差】无法获取网络时间"))
        // The report also carries the DoT and DoH lines, even though no server answered them.
        assertTrue(report.contains("DoT 腾讯 dot.pub:") && report.contains("DoH 腾讯 doh.pub:"))
    }
}
