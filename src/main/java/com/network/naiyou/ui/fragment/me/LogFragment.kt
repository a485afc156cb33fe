/*
 * Shows a live, filterable view of the app's log output, with controls to pause, clear, copy,
 * share and change the stored log level. Lines from a LogcatReader snapshot and then from its live
 * tail pass through append, which masks IPs and stores them in a bounded deque under a lock. A
 * self-rescheduling main-thread runnable re-renders every 400 ms, but only when new lines have
 * arrived and the view is not paused. render copies the buffer and applies the keyword filter into
 * the list the adapter reads. onDestroyView stops both the timer and the tail.
 */
package com.network.naiyou.ui.fragment.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.initClose
import com.network.naiyou.app.extension.toast
import com.network.naiyou.app.util.LogcatReader
import com.network.naiyou.databinding.FragmentLogBinding
import com.network.naiyou.viewmodel.state.LogViewModel
import com.tencent.mmkv.MMKV

import me.hgj.jetpackmvvm.ext.nav

/** 运行日志页：实时查看 + 过滤/日志级别即改即生效。 */
class LogFragment : BaseFragment<LogViewModel, FragmentLogBinding>() {
    /**
     * Assigned in initView; render touches it, so render must not run before initView.
     */
    private lateinit var rvLog: RecyclerView
    private lateinit var btnPause: Button
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Holds at most maxLines entries; once it holds 1000, each new line evicts the oldest.
     */
    private val buffer = ArrayDeque<String>()    // 全量缓冲（IP 已脱敏）
    /**
     * Guards buffer, which is written by the tail callback and by clear, and copied by render.
     */
    private val lock = Any()
    private val maxLines = 1000

    /**
     * Rebuilt from scratch by each render, and the only list the adapter reads.
     */
    private val displayed = mutableListOf<String>() // 经过滤后当前展示列表
    private var keyword: String = ""
    /**
     * Set by the tail callback and cleared by the refresh tick, so any number of new lines costs
     * one render per tick.
     */
    @Volatile private var dirty = false
    @Volatile private var paused = false

    /**
     * Opened lazily in multi-process mode under the "SETTING" id, which is where the chosen log
     * level is stored.
     */
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private val ui = Handler(Looper.getMainLooper())
    private val adapter = LogAdapter()

    // 脏标记 + 定时刷新
    private val refresh = object : Runnable {
        // Reschedules itself even while paused. It keeps running until onDestroyView removes it.
        override fun run() {
            if (!paused && dirty) { dirty = false; render() }
            ui.postDelayed(this, 400)
        }
    }

    override fun layoutId(): Int = R.layout.fragment_log

    override fun initView(savedInstanceState: Bundle?) {
        val mToolbar = mDatabind.root.findViewById<Toolbar>(R.id.toolbar)
        val titleTextView = mDatabind.root.findViewById<TextView>(R.id.tv_title)
        mActivity.setSupportActionBar(mToolbar)
        titleTextView.text = "运行日志"
        mToolbar.initClose("") { nav().navigateUp() }

        rvLog = mDatabind.root.findViewById(R.id.rv_log)
        // stackFromEnd anchors the list to the bottom, so the newest lines sit in view.
        layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        rvLog.layoutManager = layoutManager
        rvLog.setHasFixedSize(true)
        // Every refresh replaces the whole list, so item animations are turned off.
        rvLog.itemAnimator = null
        rvLog.adapter = adapter

        setupLevelSpinner()

        btnPause = mDatabind.root.findViewById(R.id.btn_pause)
        val etFilter: EditText = mDatabind.root.findViewById(R.id.et_filter)

        btnPause.setOnClickListener {
            // Pausing stops only rendering and auto-scroll; append keeps filling the buffer, and
            // resuming renders at once.
            paused = !paused
            btnPause.text = if (paused) "继续" else "暂停"
            if (!paused) render()
        }
        mDatabind.root.findViewById<Button>(R.id.btn_clear).setOnClickListener {
            // Clears the reader's side as well as the local buffer, then renders the now empty
            // list.
            LogcatReader.clear()
            synchronized(lock) { buffer.clear() }
            render()
            toast(requireContext(),"已清空")
        }
        mDatabind.root.findViewById<Button>(R.id.btn_copy).setOnClickListener { copyToClipboard() }
        mDatabind.root.findViewById<Button>(R.id.btn_share).setOnClickListener { shareLogs() }

        etFilter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The keyword is trimmed, so a blank or whitespace-only filter counts as empty and
                // shows every line.
                keyword = s?.toString()?.trim() ?: ""
                render()
            }
        })

        // 首批历史 + 开启实时 tail
        synchronized(lock) { LogcatReader.snapshot(maxLines).forEach { append(it) } }
        // The history is shown before the tail starts. Each append re-takes lock while already
        // inside it, which JVM monitors allow because they are reentrant.
        render()
        LogcatReader.startTail { line ->
            append(line); dirty = true
        }
        // Schedules the first refresh tick.
        ui.postDelayed(refresh, 400)
    }

    private fun setupLevelSpinner() {
        val spinner: Spinner = mDatabind.root.findViewById(R.id.sp_level)
        val levels = resources.getStringArray(R.array.core_loglevel)
        spinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, levels)
        // If nothing is stored, "warning" is used.
        val cur = settingsStorage.decodeString("pref_core_loglevel") ?: "warning"
        // An unknown stored value falls back to the index of "warning", and to 0 if that entry is
        // also missing.
        spinner.setSelection(levels.indexOf(cur).takeIf { it >= 0 } ?: levels.indexOf("warning").coerceAtLeast(0), false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val sel = levels[pos]
                // Skips the write and toast when the chosen level equals the stored one.
                if (sel == settingsStorage.decodeString("pref_core_loglevel")) return
                settingsStorage.encode("pref_core_loglevel", sel)
                toast( requireContext(),"日志级别已设为 ${sel}(实时生效)")
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun append(line: String) {
        // Masking happens before storing, so the buffer, copy and share only ever see masked text.
        val masked = LogcatReader.maskIps(line)
        synchronized(lock) {
            buffer.addLast(masked)
            while (buffer.size > maxLines) buffer.removeFirst()
        }
    }

    private fun render() {
        // The buffer is copied under the lock so filtering and adapter work run without holding
        // it.
        val snapshot = synchronized(lock) { buffer.toList() }
        displayed.clear()
        if (keyword.isEmpty()) displayed.addAll(snapshot)
        else snapshot.forEach { if (it.contains(keyword, ignoreCase = true)) displayed.add(it) }
        adapter.notifyDataSetChanged()
        // Filter or clear changes made while paused re-render without scrolling.
        if (!paused && displayed.isNotEmpty()) rvLog.scrollToPosition(displayed.size - 1)
    }

    /**
     * Copy and share use the filtered, displayed lines, not the full buffer.
     */
    private fun currentText(): String = displayed.joinToString("\n")

    private fun copyToClipboard() {
        val text = currentText()
        if (text.isEmpty()) { toast(requireContext(),"暂无日志"); return }
        // The as? cast yields null instead of throwing when the service is not a ClipboardManager.
        val cm = mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        cm?.setPrimaryClip(ClipData.newPlainText("naiyou-log", text))
        toast(requireContext(),"已复制到剪贴板")
    }

    private fun shareLogs() {
        val text = currentText()
        if (text.isEmpty()) { toast(requireContext(),"暂无日志"); return }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "naiyou 运行日志")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(intent, "分享日志"))
    }

    override fun onDestroyView() {
        // Stopping the timer and the tail before the view is destroyed keeps render from reaching
        // rvLog afterwards.
        ui.removeCallbacks(refresh)
        LogcatReader.stopTail()
        super.onDestroyView()
    }

    private inner class LogAdapter : RecyclerView.Adapter<LogAdapter.VH>() {
        /**
         * Lazy, because requireContext needs an attached fragment; the colour is resolved when the
         * first row is created.
         */
        private val textColor: Int by lazy { ContextCompat.getColor(requireContext(), R.color.colorBlack333) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val tv = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT)
                typeface = Typeface.MONOSPACE
                textSize = 10f
                setTextColor(textColor)
                setLineSpacing(0f, 1f)
            }
            return VH(tv)
        }
        /**
         * Reads displayed directly, so render's notifyDataSetChanged keeps the item count
         * consistent.
         */
        override fun onBindViewHolder(holder: VH, position: Int) { holder.tv.text = displayed[position] }
        override fun getItemCount(): Int = displayed.size
        inner class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)
    }
}
