/*
 * Shows one of three read-only debug pages, chosen by the "page" argument: kernel status plus the
 * velo.conf text, the effective rule list, or a preview of one cached rule-set file. The config
 * and rules pages register a broadcast receiver, ask the service for a kernel snapshot, and redraw
 * when it arrives. On the rules page, the rule list is computed in a coroutine, so the list and
 * the kernel reply can arrive in either order. Every render clears the container and rebuilds it,
 * and ruleStatus keeps the last reply so the second result to arrive draws both. The receiver
 * lives from queryKernel until onDestroyView.
 */
package com.network.naiyou.ui.fragment.me

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.initClose
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import com.network.naiyou.bg.kernel.velo.VeloConfRenderer
import com.network.naiyou.bg.kernel.velo.VeloGeo
import com.network.naiyou.bg.kernel.velo.VeloSettings
import com.network.naiyou.databinding.FragmentVeloSettingsBinding
import com.network.naiyou.viewmodel.state.VeloSettingsViewModel

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction

import org.json.JSONObject

/** Read-only debug pages for the Velo kernel: running config, rule list and rule-set file preview. */
class VeloDebugFragment : BaseFragment<VeloSettingsViewModel, FragmentVeloSettingsBinding>() {

    /**
     * Falls back to the config page when no arguments or no page string were passed.
     */
    private val page by lazy { arguments?.getString(PAGE) ?: PAGE_CONFIG }
    private val container: LinearLayout get() = mDatabind.container
    private var receiver: BroadcastReceiver? = null
    /**
     * Stays empty until the rules coroutine finishes, so an earlier kernel reply draws a header
     * with zero rules.
     */
    private var configuredRules: List<String> = emptyList()
    /**
     * Last kernel reply seen on the rules page, replayed once configuredRules is ready.
     */
    private var ruleStatus: JSONObject? = null

    override fun layoutId() = R.layout.fragment_velo_settings

    override fun initView(savedInstanceState: Bundle?) {
        val toolbar = mDatabind.root.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        val title = mDatabind.root.findViewById<TextView>(R.id.tv_title)
        title.text = when (page) {
            PAGE_RULES -> "规则配置"
            PAGE_RULE_FILE -> arguments?.getString(FILE) ?: ""
            else -> "运行配置"
        }
        setFragmentActionBar(toolbar)
        toolbar.initClose("") { nav().navigateUp() }

        if (page == PAGE_RULE_FILE) {
            showRuleFile(arguments?.getString(FILE) ?: "")
            // Returning here skips queryKernel, so the rule-file page never registers a receiver
            // and onDestroyView finds receiver null.
            return
        }
        // The rule list is built from the saved settings off the main thread; rule-set
        // load status comes from the kernel snapshot requested in queryKernel().
        if (page == PAGE_RULES) {
            val appContext = requireContext().applicationContext
            viewLifecycleOwner.lifecycleScope.launch {
                configuredRules = withContext(Dispatchers.Default) {
                    val settings = VeloSettings.load()
                    val raw = KernelConfigRenderer.render(appContext, true)
                    VeloConfRenderer.effectiveRules(
                        KernelConfigRenderer.managedRules(raw, settings), settings.dns)
                }
                // Uses ruleStatus if the kernel reply came first; otherwise it passes null, and
                // the later reply redraws with load status.
                render(ruleStatus)
            }
        } else {
            // Draws the config page at once without status; the kernel reply redraws it.
            render(null)
        }
        queryKernel()
    }

    override fun onDestroyView() {
        // Unregisters only what queryKernel registered, then clears the field so a second call
        // cannot unregister it twice.
        receiver?.let { requireContext().unregisterReceiver(it) }
        receiver = null
        super.onDestroyView()
    }

    /** Asks the service for the kernel snapshot and renders the reply. */
    private fun queryKernel() {
        val context = requireContext()
        val local = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Ignores intents whose "key" extra is missing (it defaults to 0) or differs from
                // 1007.
                if (intent == null || intent.getIntExtra("key", 0) != 1007) return
                val content = intent.getSerializableExtra("content") as? String
                // A missing or empty "content" renders the same as a stopped kernel.
                render(if (content.isNullOrEmpty()) null else JSONObject(content))
            }
        }
        val filter = IntentFilter("com.work.naiyou.action.activity")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it is not
            // exported to other apps.
            context.registerReceiver(local, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(local, filter)
        }
        receiver = local
        // Sent only after registration, so the reply cannot arrive before the receiver exists.
        MessageUtil.sendMsg2Service(context, 1006, "")
    }

    private fun render(kernel: JSONObject?) {
        // Clearing first lets repeated replies replace the page instead of stacking copies.
        container.removeAllViews()
        if (page == PAGE_RULES) {
            ruleStatus = kernel
            renderRules(configuredRules, kernel)
            return
        }

        // A missing file becomes an empty string, which renderConfig shows as a placeholder.
        val conf = VeloGeo.file(requireContext(), "velo.conf").let { if (it.exists()) it.readText() else null } ?: ""
        renderConfig(conf, kernel)
    }

    private fun renderConfig(conf: String, kernel: JSONObject?) {
        section("内核状态")
        val status = kernel?.optJSONObject("status")
        if (status == null) {
            mono("未运行或正在启动")
        } else {
            mono(
                "分流模式: ${status.optString("mode")}\n" +
                    "运行时长: ${status.optLong("uptimeMs") / 1000} 秒\n" +
                    "隧道: ${if (status.optBoolean("tunEnabled")) "已开" else "未开"}\n" +
                    "内存: ${formatSize(status.optLong("memoryBytes"))}\n" +
                    "配置文件: ${status.optString("configPath")}",
            )
        }
        section("velo.conf")
        mono(conf.ifEmpty { "配置文件还没生成" })

    }

    private fun renderRules(rules: List<String>, kernel: JSONObject?) {
        // Indexed by rule-set URL; if the kernel reports a URL twice, the later entry wins.
        val loaded = HashMap<String, JSONObject>()
        kernel?.optJSONArray("rules")?.let { array ->
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                loaded[item.optString("url")] = item
            }
        }
        section("规则 ${rules.size} 条" +
            if (kernel == null) "(内核未运行, 规则集状态未知)" else ", 按顺序匹配")
        rules.forEachIndexed { index, rule ->
            val parts = rule.split(",").map { it.trim() }
            val type = parts[0]
            val target = parts.getOrNull(1) ?: ""
            // The type match ignores case, and only targets starting with "http" count as remote
            // rule sets; everything else is a plain numbered row.
            if (type.equals("RULE-SET", true) && target.startsWith("http")) {
                val url = target
                val action = parts.getOrNull(2) ?: ""
                ruleSetRow(index, url, action, loaded[url], kernel != null)
            } else {
                row("${index + 1}. $rule", null)
            }
        }
    }

    private fun ruleSetRow(index: Int, url: String, action: String, state: JSONObject?, running: Boolean) {
        // Takes the last path segment and drops ".list", e.g. ".../cn.list" becomes "cn", looked
        // up as velo_rulesets/cn.list.
        val name = url.substringAfterLast('/').removeSuffix(".list")
        val dir = VeloGeo.dir(requireContext())
        val path = File(dir, "velo_rulesets/$name.list")
        // With no kernel reply, the summary describes the local cache; with one, it uses the
        // kernel's loaded flag and byte count for this URL.
        val summary = when {
            !running -> if (path.exists()) "有缓存 ${formatSize(path.length())}" else "无缓存"
            state?.optBoolean("loaded") == true -> "已加载 ${formatSize(state.optLong("bytes"))}"
            else -> "未加载(下载中或失败)"
        }
        val view = row("${index + 1}. $name → $action", summary)
        // Only rows with a cached file get the arrow and open the same fragment on the rule-file
        // page.
        if (path.exists()) {
            view.findViewById<android.widget.ImageView>(R.id.arrow).visibility = View.VISIBLE
            view.setOnClickListener {
                nav().navigateAction(R.id.action_to_veloDebug, args(PAGE_RULE_FILE, name))
            }
        }
    }

    private fun showRuleFile(name: String) {
        val dir = VeloGeo.dir(requireContext())
        val file = File(dir, "velo_rulesets/$name.list")
        lifecycleScope.launch {
            // Only the first MAX_PREVIEW_CHARS characters are read.
            val preview = withContext(Dispatchers.IO) {
                if (!file.exists()) return@withContext null
                file.bufferedReader().use { reader ->
                    val buffer = CharArray(MAX_PREVIEW_CHARS)
                    // On an empty file read returns -1, and coerceAtLeast turns it into an empty
                    // string.
                    val read = reader.read(buffer)
                    String(buffer, 0, read.coerceAtLeast(0))
                }
            }
            if (view == null) return@launch
            // The header shows the file size and adds a note when the file length exceeds
            // MAX_PREVIEW_CHARS.
            val truncated = file.length() > MAX_PREVIEW_CHARS
            section("${formatSize(file.length())}" + if (truncated) ", 只显示开头" else "")
            // preview is null only when the file did not exist.
            mono(preview ?: "文件不存在")
        }
    }

    private fun section(title: String) {
        val view = TextView(requireContext()).apply {
            text = title
            textSize = 13f
            setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            paint.isFakeBoldText = true
            setPadding(dp(16), dp(14), dp(16), dp(4))
        }
        container.addView(view)
    }

    private fun mono(content: String) {
        val view = TextView(requireContext()).apply {
            text = content
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlack333))
            setTextIsSelectable(true)
            setPadding(dp(16), dp(4), dp(16), dp(8))
        }
        container.addView(view)
    }

    private fun row(title: String, summary: String?): View {
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.item_velo_setting, container, false)
        view.findViewById<TextView>(R.id.title).apply {
            text = title
            textSize = 12f
            paint.isFakeBoldText = false
        }
        view.findViewById<TextView>(R.id.summary).apply {
            text = summary
            // A null summary hides the second line; rows for plain rules pass null.
            visibility = if (summary == null) View.GONE else View.VISIBLE
        }
        container.addView(view)
        // Returned so ruleSetRow can show the arrow and attach a click listener.
        return view
    }

    /**
     * Locale.US keeps a dot as the decimal separator; e.g. 1572864 gives "1.5 MB" and 512 gives
     * "0.5 KB".
     */
    private fun formatSize(bytes: Long): String =
        if (bytes >= 1024 * 1024) String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024) else String.format(Locale.US, "%.1f KB", bytes / 1024.0)

    /**
     * Truncates rather than rounds, e.g. 16 at density 2.75 gives 44 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val PAGE_CONFIG = "config"
        const val PAGE_RULES = "rules"
        // Private because this page is opened only from ruleSetRow, which passes the file name.
        private const val PAGE_RULE_FILE = "rule_file"
        private const val PAGE = "page"
        private const val FILE = "file"
        /** Maximum number of characters read from a rule-set file for the preview. */
        private const val MAX_PREVIEW_CHARS = 200_000

        // file is left null for the config and rules pages; the rule-file page then falls back to
        // an empty title and name.
        fun args(page: String, file: String? = null): Bundle = Bundle().apply {
            putString(PAGE, page)
            putString(FILE, file)
        }
    }
}
