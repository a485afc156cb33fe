/*
 * Runs a sequence of diagnostic tests against one proxy node and shows a status for each test plus
 * a running log. A tap goes through startTests, which may ask for confirmation before speed tests
 * on cellular data. enqueue then fills diagQueue, and runNext sends one diagnose request at a time
 * under a fresh tag. Broadcasts from ProxyStateClient are matched against runningTag: progress
 * goes to onDiagLine, and the final event goes to onDiagDone, which records the result and calls
 * runNext until the queue is empty. A posted giveUp runnable ends a test that never reports back,
 * and onDestroyView cancels any test in flight and unregisters the receiver.
 */
package com.network.naiyou.ui.fragment.proxy

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.initClose
import com.network.naiyou.app.extension.toast
import com.network.naiyou.app.util.EnvironmentCheck
import com.network.naiyou.app.util.ProxyStateClient
import com.network.naiyou.databinding.FragmentNodeDiagBinding

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.nav

import org.json.JSONObject

import java.util.Locale

/**
 * 节点诊断：逐项运行 延迟 / TCP、UDP 中继延迟 / NAT 类型 / 下载 / 上传 测速，
 * 进度与结论通过 [ProxyStateClient] 的诊断广播推回，这里逐项更新状态 + 诊断结果日志。
 * 入参是要测试的节点名。
 */
class NodeDiagFragment : BaseFragment<BaseViewModel, FragmentNodeDiagBinding>() {

    /**
     * A missing or blank argument becomes null, which startTests rejects, so the node!! in runNext
     * relies on that check having passed.
     */
    private val node: String? by lazy {
        arguments?.getString(ARG_NODE)?.takeIf { it.isNotBlank() }
    }

    /** 诊断项：key 作为 diagnose 的测试类型；extra 透传测速参数。 */
    private class DiagTest(
        val key: String,
        val title: String,
        /** 单项的兜底超时（ms）：超过就不再空等，直接标记失败。 */
        val timeoutMs: Long,
        val extra: JSONObject? = null,
    )

    /**
     * This order sets both the order of rows on screen and the run order for "all tests". The
     * extra of a speed test (duration and concurrency) is handed to diagnose unchanged.
     */
    private val diagTests = listOf(
        DiagTest("delay", "延迟", 15_000),
        DiagTest("tcp", "TCP 中继延迟", 30_000),
        DiagTest("udp", "UDP 中继延迟", 30_000),
        DiagTest("nat", "NAT 类型", 30_000),
        DiagTest(
            "download",
            "下载测速",
            45_000,
            JSONObject().put("durationMs", 8000).put("concurrency", 3),
        ),
        DiagTest(
            "upload",
            "上传测速",
            45_000,
            JSONObject().put("durationMs", 8000).put("concurrency", 2),
        ),
    )

    /** key → 诊断项行视图，用于接收广播时逐项更新状态。 */
    private val diagRows = LinkedHashMap<String, View>()

    /** 诊断状态（排队的项 + 进行中任务）。 */
    private val diagQueue = ArrayDeque<DiagTest>()
    /**
     * Non-null exactly while a test awaits its result; it is the single busy flag that gates
     * starting, button states and event handling.
     */
    private var runningTest: DiagTest? = null
    /**
     * Tag of the request in flight; broadcasts with any other tag, including late ones from a
     * finished or cancelled test, are ignored.
     */
    private var runningTag: String? = null
    /**
     * Appended to the tag so two tests started within the same millisecond still get distinct
     * tags.
     */
    private var tagSeq = 0
    /** 诊断结果日志，最多保留 400 行。 */
    private val logLines = ArrayList<String>()
    /** 收不到结论广播时兜底结束当前项。 */
    private val giveUp = Runnable {
        // Routed through onDiagDone like a normal failure, so the row shows the timeout text and
        // the queue moves on to the next test.
        onDiagDone(JSONObject().put("ok", false).put("error", "等待超时"))
    }
    /**
     * Kept so onDestroyView can unregister it from the application context it was registered on.
     */
    private var diagReceiver: BroadcastReceiver? = null

    override fun layoutId(): Int = R.layout.fragment_node_diag

    override fun initView(savedInstanceState: Bundle?) {
        val toolbar = mDatabind.root.findViewById<Toolbar>(R.id.toolbar)
        val titleTv = mDatabind.root.findViewById<TextView>(R.id.tv_title)
        setFragmentActionBar(toolbar)
        titleTv.text = "节点诊断"
        toolbar.initClose("") { nav().navigateUp() }

        mDatabind.diagNode.text = node ?: "未指定节点"
        // 节点详情：没有就隐藏，别留个空白行。
        val nodeDetail = arguments?.getString(ARG_DETAIL)?.takeIf { it.isNotBlank() }
        mDatabind.diagNodeDetail.text = nodeDetail ?: ""
        mDatabind.diagNodeDetail.visibility = if (nodeDetail == null) View.GONE else View.VISIBLE

        val inflater = LayoutInflater.from(requireContext())
        diagTests.forEach { t ->
            val row = inflater.inflate(R.layout.item_diag_test, mDatabind.diagList, false)
            row.findViewById<TextView>(R.id.diag_title).text = t.title
            // A single-row run goes through the same confirmation and queue as a full run, just
            // with one item.
            row.findViewById<View>(R.id.diag_run).setOnClickListener { startTests(listOf(t)) }
            mDatabind.diagList.addView(row)
            diagRows[t.key] = row
        }
        mDatabind.diagAll.setOnClickListener {
            // The same button starts every test when idle and acts as stop while anything is
            // running.
            if (runningTest != null) cancelTests() else startTests(diagTests)
        }
        mDatabind.diagLogCopy.setOnClickListener {
            val text = logLines.joinToString("\n")
            if (text.isNotBlank()) copy(text, "已复制测试日志")
        }
        mDatabind.diagLogClear.setOnClickListener {
            logLines.clear()
            renderLog()
        }

        // 只处理当前进行中诊断的广播：tag 对不上或视图已销毁就直接丢。
        diagReceiver = ProxyStateClient.subscribeDiag(requireContext().applicationContext) { tag, event, data ->
            if (tag == runningTag && view != null) {
                // Any event other than "diag" is taken as the final result of the current test.
                if (event == "diag") onDiagLine(data) else onDiagDone(data)
            }
        }
        refreshDiagButtons()
    }

    override fun onDestroyView() {
        // The pending timeout is removed first so it cannot fire onDiagDone after the views are
        // gone.
        mDatabind.diagLog.removeCallbacks(giveUp)
        if (runningTest != null) {
            // 测到一半退出：服务侧的诊断也通知停掉
            ProxyStateClient.cancelDiagnose(requireContext().applicationContext)
        }
        // State is cleared directly, not through onDiagDone, because no rows should be updated any
        // more.
        runningTest = null
        runningTag = null
        diagQueue.clear()
        diagReceiver?.let {
            try {
                // A failure here is swallowed so the rest of the teardown still runs.
                requireContext().applicationContext.unregisterReceiver(it)
            } catch (e: Exception) {
            }
        }
        diagReceiver = null
        // Rows belong to the destroyed view hierarchy; once cleared, setRowStatus and
        // refreshDiagButtons find nothing to update.
        diagRows.clear()
        super.onDestroyView()
    }

    /**
     * 开跑：**测速前确认**：
     * - 含下载 / 上传测速且走移动数据 → 弹框：流量会比较多，是否继续
     * - 测速除外的诊断、或非移动数据 → 直接测
     */
    private fun startTests(tests: List<DiagTest>) {
        // Ignored while a test runs; the row buttons are disabled then as well.
        if (runningTest != null) return
        if (node == null) {
            requireContext().toast("未指定节点")
            return
        }

        // Example: running all six gives two speed tests, so on cellular the negative button skips
        // them and runs the other four. A lone download run shows cancel instead and runs nothing.
        val speedTests = tests.filter { it.key == "download" || it.key == "upload" }
        if (speedTests.isNotEmpty() &&
            EnvironmentCheck.netType(requireContext()) == EnvironmentCheck.NetType.CELLULAR
        ) {
            AlertDialog.Builder(requireContext())
                .setTitle("正在使用移动数据")
                .setMessage("下载 / 上传测速各约 8 秒，可能消耗几十到上百 MB 流量，确定继续吗？")
                .setPositiveButton("继续") { _, _ -> enqueue(tests) }
                .setNegativeButton(if (tests.size > speedTests.size) "跳过测速" else "取消") { _, _ ->
                    // 测速除外的诊断，有就跑（全是测速的话等于取消）
                    (tests - speedTests.toSet()).takeIf { it.isNotEmpty() }?.let { enqueue(it) }
                }
                .show()
            return
        }
        enqueue(tests)
    }

    private fun enqueue(tests: List<DiagTest>) {
        // Rechecked because this can be called from a dialog button after the view is destroyed or
        // after another run has started.
        if (runningTest != null || view == null) return
        // Replaces any leftover queue, and every queued row is marked as waiting before the first
        // one starts.
        diagQueue.clear()
        diagQueue.addAll(tests)
        tests.forEach { setRowStatus(it.key, "等待中…", 0xFF9AA5B1.toLong()) }
        runNext()
    }

    private fun runNext() {
        val t = diagQueue.removeFirstOrNull()
        // An empty queue or a destroyed view ends the run: busy state is cleared and the buttons
        // are re-enabled.
        if (t == null || view == null) {
            runningTest = null
            runningTag = null
            refreshDiagButtons()
            return
        }
        // Each call increments tagSeq, so the second test of a fragment ends in -2 even if the
        // millisecond part repeats.
        val tag = "env-${System.currentTimeMillis()}-${++tagSeq}"
        runningTest = t
        runningTag = tag
        refreshDiagButtons()
        setRowStatus(t.key, "测试中…", 0xFF1976D2.toLong())
        appendLog("—— ${t.title}（${node}）——")
        ProxyStateClient.diagnose(requireContext().applicationContext, tag, node!!, t.key, t.extra)
        // The timeout is reset for each test and measured from the moment the request is sent,
        // using that test's own timeoutMs, for example 45 seconds for download.
        mDatabind.diagLog.removeCallbacks(giveUp)
        mDatabind.diagLog.postDelayed(giveUp, t.timeoutMs)
    }

    /** 统一停止：停住进行中的一项，把排队的标成「已取消」。 */
    private fun cancelTests() {
        // Only queued items are marked here; the running item keeps its status until its result
        // arrives in onDiagDone or giveUp fires.
        diagQueue.forEach { setRowStatus(it.key, "已取消", 0xFF9AA5B1.toLong()) }
        diagQueue.clear()
        // 通知服务侧取消进行中的那项
        ProxyStateClient.cancelDiagnose(requireContext().applicationContext)
    }

    /** 测速实时进度行 / 常规项的过程消息。 */
    private fun onDiagLine(data: JSONObject) {
        val progress = data.optJSONObject("progress")
        // Events that arrive while nothing is running are dropped.
        val t = runningTest ?: return
        if (progress != null) {
            // Progress shows live throughput; for example, bps 1_250_000 is displayed as 10.0
            // Mbps.
            setRowStatus(t.key, "测试中… ${mbps(progress.optDouble("bps"))}", 0xFF1976D2.toLong())
            // 进度行只刷新状态，带 interval 的才写进日志
            if (progress.optJSONObject("interval") == null) return
        }
        // Regular messages and interval progress are logged; blank messages are discarded by
        // appendLog.
        appendLog(data.optString("msg"))
    }

    private fun onDiagDone(data: JSONObject) {
        // Returns early when nothing is running, so a late giveUp or a duplicate final event does
        // nothing.
        val t = runningTest ?: return
        mDatabind.diagLog.removeCallbacks(giveUp)
        val ok = data.optBoolean("ok")
        // A missing result becomes an empty object, so describe shows zero values instead of
        // failing.
        val result = data.optJSONObject("result") ?: JSONObject()
        if (ok) {
            setRowStatus(t.key, describe(t.key, result), 0xFF1E9E5A.toLong())
        } else {
            setRowStatus(t.key, failure(t.key, data.optString("error")), 0xFFD93A3A.toLong())
        }
        // 延迟项的结论行：成功 `[ok] 延迟 N ms`，失败 `[error] {reason}`。
        if (t.key == "delay") {
            val text = if (ok) "[ok] 延迟 ${result.optInt("delayMs")} ms"
                       else "[error] ${data.optString("error")}"
            appendLog(text)
        }
        // Only a cancelled error also empties the queue, so stopping halts later tests; any other
        // failure continues with the next test.
        if (data.optString("error") == "cancelled") {
            // 停止被掐断：未开始的项也一并标记，不再排队
            diagQueue.forEach { setRowStatus(it.key, "已取消", 0xFF9AA5B1.toLong()) }
            diagQueue.clear()
        }
        // Cleared before runNext issues a new tag; from here on, events carrying the old tag are
        // ignored.
        runningTest = null
        runningTag = null
        runNext()
    }

    /** 中文结论 + 指标。 */
    private fun describe(key: String, r: JSONObject): String = when (key) {
        "delay" -> "${r.optInt("delayMs")} ms"
        "tcp" -> {
            val base = "RTT ${r.optInt("rttMs")} ms"
            // Only timings that are present and non-negative are listed; rttMs 120 with connectMs
            // 40 and no handshakeMs gives "RTT 120 ms（连接 40 ms）".
            val spots = listOf(
                r.optInt("connectMs", -1).takeIf { it >= 0 }?.let { "连接 $it ms" },
                r.optInt("handshakeMs", -1).takeIf { it >= 0 }?.let { "握手 $it ms" },
            ).filterNotNull()
            if (spots.isEmpty()) base else "$base（${spots.joinToString("，")}）"
        }
        "udp" -> "可用，RTT ${r.optInt("rttMs")} ms"
        "nat" -> natName(r.optString("type")) +
            r.optString("mapped").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
        "download" -> "${mbps(r.optDouble("bps"))}（共 ${size(r.optDouble("bytes"))}）"
        "upload" -> "${mbps(r.optDouble("bps"))}（共 ${size(r.optDouble("bytes"))}）"
        else -> "完成"
    }

    /** 失败文案：「取消」「超时」用固定文案，其余沿用 error，为空时按测试项补默认说明。 */
    private fun failure(key: String, error: String): String = when {
        // The fixed texts for cancelled and timeout take priority over the per-test rules below.
        error == "cancelled" -> "已取消"
        error == "timeout" -> "超时"
        // For udp, error "x" yields "不通：x", and a blank error makes the suffix empty, so the hint
        // about UDP support is appended instead.
        key == "udp" -> "不通" + error.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()
            .ifEmpty { "（节点可能不支持 UDP）" }
        key == "nat" -> if (error.isBlank()) "UDP 不通（blocked）" else error
        else -> error.ifBlank { "失败" }
    }

    /**
     * Any unrecognised or empty type falls back to the generic unknown label.
     */
    private fun natName(type: String): String = when (type) {
        "full-cone" -> "完全锥形（NAT1）"
        "restricted" -> "受限锥形（NAT2）"
        "port-restricted" -> "端口受限锥形（NAT3）"
        "symmetric" -> "对称型（NAT4）"
        "blocked" -> "UDP 不通"
        else -> "未知类型"
    }

    /**
     * Input is bytes per second, times 8 and divided by a million for megabits; 2_500_000 gives
     * 20.0 Mbps. NaN, which optDouble returns for a missing key, or a non-positive value shows 0
     * Mbps.
     */
    private fun mbps(bps: Double): String =
        if (bps.isNaN() || bps <= 0) "0 Mbps" else "%.1f Mbps".format(Locale.US, bps * 8 / 1_000_000)

    /**
     * Binary units: 1_048_576 bytes or more shows MB with one decimal, anything below shows whole
     * KB; 3_145_728 gives 3.0 MB and 51_200 gives 50 KB.
     */
    private fun size(bytes: Double): String =
        if (bytes.isNaN() || bytes <= 0) "0 B"
        else if (bytes >= 1_048_576) "%.1f MB".format(Locale.US, bytes / 1_048_576)
        else "%.0f KB".format(Locale.US, bytes / 1024)

    /**
     * An unknown key or cleared rows make this a no-op; the ARGB colour comes in as a Long and is
     * narrowed to Int.
     */
    private fun setRowStatus(key: String, status: String, color: Long) {
        diagRows[key]?.findViewById<TextView>(R.id.diag_status)?.apply {
            this.text = status
            setTextColor(color.toInt())
        }
    }

    /** 诊断进行中禁「测试」按钮、把「全部测试」切成「停止」。 */
    private fun refreshDiagButtons() {
        val running = runningTest != null
        mDatabind.diagAll.text = if (running) "停止" else "全部测试"
        diagRows.values.forEach { row ->
            val btn = row.findViewById<TextView>(R.id.diag_run)
            btn.isEnabled = !running
            // Disabled buttons are also dimmed so the busy state is visible.
            btn.alpha = if (running) 0.4f else 1f
        }
    }

    private fun appendLog(line: String) {
        if (line.isBlank()) return
        logLines.add(line)
        // Drops the oldest lines so only the last 400 remain; adding a 401st line removes the
        // first.
        if (logLines.size > 400) logLines.subList(0, logLines.size - 400).clear()
        renderLog()
    }

    /** 日志区：空时显示提示文案，有内容时显示全部日志行。 */
    private fun renderLog() {
        val text = logLines.joinToString("\n")
        mDatabind.diagLog.text = text.ifBlank { "点击「测试」或「全部测试」开始，这里会显示内核的诊断过程。" }
        // A separate text colour marks the placeholder apart from real log lines.
        mDatabind.diagLog.setTextColor(if (logLines.isEmpty()) 0xFF647486.toInt() else 0xFF3C4A5A.toInt())
    }

    private fun copy(text: String, msg: String) {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("naiyou", text))
        requireContext().toast(msg)
    }

    companion object {
        private const val ARG_NODE = "node"
        private const val ARG_DETAIL = "detail"

        /**
         * Builds the arguments this fragment reads; a null or blank detail hides the detail line.
         */
        fun args(node: String, detail: String?): Bundle = Bundle().apply {
            putString(ARG_NODE, node)
            putString(ARG_DETAIL, detail)
        }
    }
}
