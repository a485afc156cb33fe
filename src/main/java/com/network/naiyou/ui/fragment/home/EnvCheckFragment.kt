/*
 * Runs the environment checks listed in EnvironmentCheck.items and shows one status row per check,
 * plus a summary of the current network type. initView inflates a row for each item and stores it
 * in envViews under the item key, then starts a run. runEnvironment starts the three checks at the
 * same time. Each result goes through showEnvResult into envResults and the matching row, and the
 * summary is written once all three have finished. copyEnvironmentReport builds a text report from
 * envResults.
 */
package com.network.naiyou.ui.fragment.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.initClose
import com.network.naiyou.app.extension.toast
import com.network.naiyou.app.util.EnvironmentCheck
import com.network.naiyou.databinding.FragmentEnvCheckBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.nav

/**
 * 环境检测页：DNS / UDP / 时间三项检测，并显示当前网络类型。
 * 三项异步检测并发执行，结果逐条渲染。
 */
class EnvCheckFragment : BaseFragment<BaseViewModel, FragmentEnvCheckBinding>() {

    companion object {
        private const val ARG_NODE_HOST = "node_host"
        /**
         * Wraps the node host for the nodeHost field; a null host is stored as is.
         */
        fun args(nodeHost: String?) = Bundle().apply { putString(ARG_NODE_HOST, nodeHost) }
    }

    /**
     * Read once, on first use; it is null when there are no arguments or no key, and that value
     * goes straight to checkDns.
     */
    private val nodeHost by lazy { arguments?.getString(ARG_NODE_HOST) }
    /**
     * Holds the current run so runEnvironment can refuse to start a second one while this is
     * active.
     */
    private var envJob: Job? = null
    /**
     * Insertion order follows EnvironmentCheck.items, because initView adds the rows in that
     * order.
     */
    private val envViews = LinkedHashMap<String, View>()
    /**
     * Entries arrive in the order the checks finish, so the report walks items rather than this
     * map to keep a fixed order.
     */
    private val envResults = LinkedHashMap<String, EnvironmentCheck.Result>()

    override fun layoutId() = R.layout.fragment_env_check
    override fun initView(savedInstanceState: Bundle?) {
        val toolbar = mDatabind.root.findViewById<Toolbar>(R.id.toolbar)
        val tvTitle = mDatabind.root.findViewById<TextView>(R.id.tv_title)
        setFragmentActionBar(toolbar)
        tvTitle.text = "环境检测"
        toolbar.initClose("") { nav().navigateUp() }

        val inflater = LayoutInflater.from(requireContext())
        // Each row is inflated with attachToRoot false and then added by hand, so this code keeps
        // a reference to the row for envViews.
        EnvironmentCheck.items.forEach { item ->
            val row = inflater.inflate(R.layout.item_env_check, mDatabind.envList, false)
            row.findViewById<TextView>(R.id.env_title).text = item.title
            row.findViewById<TextView>(R.id.env_text).text = item.description
            mDatabind.envList.addView(row)
            envViews[item.key] = row
        }
        mDatabind.envRun.setOnClickListener { runEnvironment() }
        mDatabind.envCopy.setOnClickListener { copyEnvironmentReport() }

        // Runs again on every view creation, because onDestroyView clears envViews and this method
        // rebuilds it.
        runEnvironment()
    }

    /**
     * Clearing drops rows that belong to the destroyed view, so a late result cannot be drawn into
     * a detached layout.
     */
    override fun onDestroyView() {
        envViews.clear()
        super.onDestroyView()
    }

    private fun runEnvironment() {
        // A tap during a run is ignored; once the job completes, isActive is false and a new run
        // may start.
        if (envJob?.isActive == true) return
        // Cleared first so the issue count and the copied report cover only this run.
        envResults.clear()
        envViews.forEach { (key, row) ->
            val item = EnvironmentCheck.items.first { it.key == key }
            row.renderEnvPending(item)
        }
        mDatabind.envRun.text = "检测中…"
        mDatabind.envSummary.text = "当前网络：${EnvironmentCheck.netType(requireContext()).label}，正在检测…"

        // 三项检测并发执行，结果逐条出现
        val ctx = requireContext().applicationContext
        // The child launches belong to this job, so the whole run is cancelled when the view
        // lifecycle is destroyed.
        envJob = viewLifecycleOwner.lifecycleScope.launch {
            listOf(
                launch { showEnvResult(EnvironmentCheck.checkDns(nodeHost)) },
                launch { showEnvResult(EnvironmentCheck.checkUdp(ctx)) },
                launch { showEnvResult(EnvironmentCheck.checkTime()) },
            ).forEach { it.join() }

            if (view == null) return@launch
            mDatabind.envRun.text = "重新检测"
            // Only WARN and FAIL count as issues; for example OK, WARN and FAIL give "2 项需要注意".
            val abnormal = envResults.values.count {
                it.level == EnvironmentCheck.Level.FAIL || it.level == EnvironmentCheck.Level.WARN
            }
            // The network type is read again because it may have changed while the checks ran.
            mDatabind.envSummary.text = "当前网络：${EnvironmentCheck.netType(ctx).label}，" +
                    if (abnormal == 0) "检测完成，未发现问题" else "检测完成，$abnormal 项需要注意"
        }
    }

    private fun showEnvResult(r: EnvironmentCheck.Result) {
        // A result that arrives after the view is gone is dropped and not recorded.
        if (view == null) return
        envResults[r.key] = r
        envViews[r.key]?.renderEnvResult(r)
    }

    private fun View.renderEnvPending(item: EnvironmentCheck.Item) {
        findViewById<TextView>(R.id.env_icon).apply {
            text = "…"
            backgroundTintList = ColorStateList.valueOf(0xFF9AA5B1.toInt())
        }
        findViewById<TextView>(R.id.env_level).apply {
            text = "检测中"
            setTextColor(0xFF9AA5B1.toInt())
        }
        findViewById<TextView>(R.id.env_text).text = item.description
        findViewById<View>(R.id.env_details).visibility = View.GONE
        findViewById<View>(R.id.env_toggle).visibility = View.GONE
    }

    private fun View.renderEnvResult(r: EnvironmentCheck.Result) {
        val (icon, label, color) = when (r.level) {
            EnvironmentCheck.Level.OK -> Triple("✓", "正常", 0xFF1E9E5A.toInt())
            EnvironmentCheck.Level.INFO -> Triple("i", "提示", 0xFF1976D2.toInt())
            EnvironmentCheck.Level.WARN -> Triple("!", "注意", 0xFFE39A0B.toInt())
            EnvironmentCheck.Level.FAIL -> Triple("✕", "异常", 0xFFD93A3A.toInt())
        }
        findViewById<TextView>(R.id.env_icon).apply {
            text = icon
            backgroundTintList = ColorStateList.valueOf(color)
        }
        findViewById<TextView>(R.id.env_level).apply {
            text = label
            setTextColor(color)
        }
        findViewById<TextView>(R.id.env_text).text = r.summary

        val details = findViewById<TextView>(R.id.env_details)
        val toggle = findViewById<TextView>(R.id.env_toggle)
        details.text = r.details.joinToString("\n")
        // 异常/注意项默认展开详情，其余收起
        val expand = r.level == EnvironmentCheck.Level.FAIL || r.level == EnvironmentCheck.Level.WARN
        // Details open only for WARN or FAIL results that have some lines; a WARN with no details
        // shows neither details nor toggle.
        details.visibility = if (expand && r.details.isNotEmpty()) View.VISIBLE else View.GONE
        toggle.visibility = if (r.details.isNotEmpty()) View.VISIBLE else View.GONE
        // The toggle text comes from the visibility just set, so the label and state start out
        // matching.
        toggle.text = if (details.visibility == View.VISIBLE) "收起详情" else "查看详情"
        // Set again on every render, which replaces the previous listener instead of stacking a
        // new one.
        toggle.setOnClickListener {
            val show = details.visibility != View.VISIBLE
            details.visibility = if (show) View.VISIBLE else View.GONE
            toggle.text = if (show) "收起详情" else "查看详情"
        }
    }

    private fun copyEnvironmentReport() {
        // Nothing is copied before the first result arrives; during a run, the report holds only
        // the finished checks.
        if (envResults.isEmpty()) return
        val ctx = requireContext()
        val sb = StringBuilder()
        sb.append("环境检测 ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())}\n")
        sb.append("当前网络：${EnvironmentCheck.netType(ctx).label}\n")
        for (item in EnvironmentCheck.items) {
            // Checks with no result yet are skipped, leaving them out of the report.
            val r = envResults[item.key] ?: continue
            sb.append("\n【${r.title}】${r.summary}\n")
            r.details.forEach { sb.append("  ").append(it).append('\n') }
        }
        // trim removes the trailing newline left by the last detail line.
        copy(sb.toString().trim(), "已复制检测结果")
    }

    private fun copy(text: String, toast: String) {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("naiyou", text))
        requireContext().toast(toast)
    }
}
