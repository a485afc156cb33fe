/*
 * Builds one page of kernel settings at a time inside a single fragment, picking the page from the
 * string argument held in page and rebuilding the whole list through render. Rows come from small
 * helpers (header, hint, row and the switch, text, number and choice variants) that append views
 * to container in call order. Edits go straight into VeloSettings.store, VeloSettings or
 * LocalProxyProfiles, then set the shared dirty flag and call render, so every redraw reads fresh
 * values. When the fragment is destroyed with dirty set, one message with code 1005 goes to the
 * service. The rules and DNS list pages build their data off the main thread and replace container
 * with a dedicated view.
 */
package com.network.naiyou.ui.fragment.me

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.initClose
import com.network.naiyou.app.extension.toast
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.bg.ProxyServiceManager
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import com.network.naiyou.bg.kernel.velo.DnsPreset
import com.network.naiyou.bg.kernel.velo.DnsRouting
import com.network.naiyou.bg.kernel.velo.LocalProfile
import com.network.naiyou.bg.kernel.velo.LocalProxyProfiles
import com.network.naiyou.bg.kernel.velo.VeloGeo
import com.network.naiyou.bg.kernel.velo.VeloSettings
import com.network.naiyou.databinding.FragmentVeloSettingsBinding
import com.network.naiyou.viewmodel.state.VeloSettingsViewModel
import com.tencent.mmkv.MMKV
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction

/**
 * 内核设置页，按 [page] 参数渲染不同分页(基本 / 网络 / DNS / 进阶 / 本地代理 / 规则 / GEOIP 等)。
 * 改动直接写 MMKV 并标记 [dirty]，页面销毁时统一 [MessageUtil.sendMsg2Service] 一次。
 */
class VeloSettingsFragment : BaseFragment<VeloSettingsViewModel, FragmentVeloSettingsBinding>() {
    /**
     * Read once, on first access. A missing argument falls back to PAGE_BASIC, and a string that
     * matches no page constant gets the basic title and the basic layout.
     */
    private val page: String by lazy { arguments?.getString(PAGE) ?: PAGE_BASIC }

    // 下载中的 mmdb 文件名: geoRow 据此渲染进度/禁用按钮(render 重建整页, 须脱离局部状态)
    private val downloading = HashSet<String>()

    /**
     * A getter, so each access returns whatever VeloSettings.store holds at that moment. Internal
     * visibility lets other classes in the module write through the same store.
     */
    internal val store get() = VeloSettings.store
    /**
     * Parent of every row. render empties it before each rebuild, so the order of helper calls is
     * the order on screen.
     */
    private val container get() = mDatabind.container

    override fun layoutId() = R.layout.fragment_velo_settings

    override fun initView(savedInstanceState: Bundle?) {
        val toolbar = mDatabind.root.findViewById<Toolbar>(R.id.toolbar)
        val title = mDatabind.root.findViewById<TextView>(R.id.tv_title)
        setFragmentActionBar(toolbar)
        // The title uses the same page mapping as render, with the basic title as the fallback for
        // unknown values.
        title.text = when (page) {
            PAGE_NETWORK -> "网络"
            PAGE_DNS -> "DNS"
            PAGE_PROFILES -> "本地代理"
            PAGE_RULES -> "规则管理"
            PAGE_DNS_RULES -> "DNS 规则"
            PAGE_DNS_GROUPS -> "DNS 组"
            PAGE_GEOIP -> "GEOIP 数据库"
            PAGE_ADVANCED -> "进阶配置"
            else -> "基本配置"
        }
        // The visible title comes from tv_title above. The close action navigates up one level.
        toolbar.initClose("") { nav().navigateUp() }
        // 这些独立页用白底: 根布局、标题栏和返回图标一起换色
        if (page in listOf(PAGE_PROFILES, PAGE_RULES, PAGE_DNS, PAGE_DNS_GROUPS, PAGE_DNS_RULES)) {
            // Root, toolbar and title colours change together. mutate gives this navigation icon
            // its own drawable state before the tint is applied.
            mDatabind.root.setBackgroundColor(0xFFFFFFFF.toInt())
            toolbar.setBackgroundColor(0xFFFFFFFF.toInt())
            title.setTextColor(0xFF182331.toInt())
            toolbar.navigationIcon?.mutate()?.setTint(0xFF126CF4.toInt())
        }
        // Only the local proxy page gets the add action. It is built in code and appended to the
        // toolbar at 48 by 48 dp, pinned to the end.
        if (page == PAGE_PROFILES) {
            // Toolbar 右端 ＋: 添加本地代理
            val add = TextView(requireContext()).apply {
                text = "＋"
                textSize = 26f
                gravity = Gravity.CENTER
                contentDescription = "添加本地代理"
                isFocusable = true
                setTextColor(0xFF126CF4.toInt())
                // Each tap builds a new popup anchored to the plus view. Manual add opens the
                // editor on a blank LocalProfile, and quick import opens the paste dialog.
                setOnClickListener { v ->
                    PopupMenu(requireContext(), v).apply {
                        menu.add("手动添加").setOnMenuItemClickListener {
                            editProfile(LocalProfile())
                            true
                        }
                        menu.add("快速导入").setOnMenuItemClickListener {
                            quickImport()
                            true
                        }
                        show()
                    }
                }
            }
            toolbar.addView(
                add,
                Toolbar.LayoutParams(dp(48), dp(48), Gravity.END or Gravity.CENTER_VERTICAL),
            )
        }
        // Runs after the toolbar is set up and fills container for the current page.
        render()
    }

    override fun onDestroy() {
        // dirty lives in the companion, so all instances share it. It is cleared here, so a later
        // destroy sends nothing unless another edit sets it again.
        if (dirty) {
            dirty = false
            context?.applicationContext?.let {
                MessageUtil.sendMsg2Service(it, 1005, "")
            }
        }
        super.onDestroy()
    }

    /**
     * Clears container and rebuilds the page. Edit handlers call this method so that summaries,
     * override notes and download state are redrawn. DNS groups and DNS rules share one renderer,
     * which reads page itself.
     */
    internal fun render() {
        container.removeAllViews()
        when (page) {
            PAGE_NETWORK -> renderNetwork()
            PAGE_DNS -> renderDns()
            PAGE_PROFILES -> renderProfiles()
            PAGE_RULES -> renderRules()
            PAGE_DNS_RULES,
            PAGE_DNS_GROUPS -> renderDnsList()
            PAGE_GEOIP -> renderGeoip()
            PAGE_ADVANCED -> renderAdvanced()
            else -> renderBasic()
        }
    }

    // region 一、基本

    private fun renderBasic() {
        // A new snapshot is loaded on every render, so a value written to the store just before
        // render shows up here.
        val snapshot = VeloSettings.load()

        header("测速")
        textRow("测速地址", "velo_test_url", snapshot.testUrl, TestUrlCheck(VeloSettings))
        textRow(
            "国内测速地址",
            "velo_internet_test_url",
            snapshot.internetTestUrl,
            InternetTestUrlCheck(VeloSettings),
        )
        switchRow(
            "统一延迟",
            "测速不含握手, 跨协议的延迟才可比",
            "velo_unified_delay",
            snapshot.unifiedDelay,
        )

        header("流量")
        choiceRow("拦截 QUIC", "velo_block_quic", snapshot.blockQuic, BLOCK_QUIC, "逼客户端回落 TCP, 代理更稳定")
        udpOutboundRow(snapshot.udpOutbound)
        intRow("最大并发连接", "velo_max_connections", snapshot.maxConnections, MaxConnectionsCheck(VeloSettings))

        header("其它")
        // No key is passed, so this row has no override note and no long-press reset. Hours are
        // stored as an Int, and the snapshot value is turned back into a string to match the
        // option keys. For example, 12 becomes "12" and shows as 每 12 小时.
        choiceRow("规则集自动刷新", null, snapshot.rulesetHours.toString(), RULESET_HOURS) {
            store.encode("velo_ruleset_hours", it.toInt())
        }
        // 未设置时按 error 显示
        val level = store.decodeString("pref_core_loglevel") ?: "error"
        // This row has no key either. The raw option key is stored, so picking warn writes
        // "warning". A stored value that matches none of the four options is shown as it is, and
        // the picker opens with nothing checked.
        choiceRow("日志级别", null, level, LOG_LEVELS) {
            store.encode("pref_core_loglevel", it)
        }
    }

    // endregion

    // region 进阶

    private fun renderAdvanced() {
        // Each entry opens the same settings flow again with a different page argument; see
        // navRow.
        navRow("本地代理", "管理本机保存的代理", PAGE_PROFILES)
        navRow("网络", "修改网络相关设置", PAGE_NETWORK)
        navRow("DNS", "更新 DNS 相关设置", PAGE_DNS)
        navRow("规则管理", "添加、编辑、删除和排序", PAGE_RULES)
        navRow("GEOIP 数据库", "按 IP 归属国分流用的库: 下载 / 更新", PAGE_GEOIP)
    }

    // endregion

    // region 本地代理

    /** 编辑弹窗用的前置代理可选项 */
    suspend fun frontChoices(): Map<String, String> {
        // The application context is captured on the main thread before switching to
        // Dispatchers.Default, so the background work never calls requireContext.
        val app = requireContext().applicationContext
        return withContext(Dispatchers.Default) { buildFrontChoices(app) }
    }

    private fun editProfile(profile: LocalProfile) {
        // Runs in the view lifecycle scope, so the editor is not opened if the view is destroyed
        // before the choices are ready.
        viewLifecycleOwner.lifecycleScope.launch {
            val front = frontChoices()
            // The third argument is true only when a saved profile already has this id. A blank or
            // copied profile whose id is not in the saved list therefore counts as new. The
            // validator gets the same front choices and this fragment.
            LocalProxyEditor(requireContext()).show(
                profile,
                front,
                LocalProxyProfiles.all().any { it.id == profile.id },
                ProfileDraftValidator(front, this@VeloSettingsFragment),
            )
        }
    }

    /** 保存本地代理并启动核心服务; 返回是否保存成功 */
    fun saveProfiles(profiles: List<LocalProfile>): Boolean {
        // If the store rejects the list, the method returns false without starting the service or
        // redrawing. On success it starts the core service, sets dirty and redraws.
        if (!LocalProxyProfiles.save(profiles)) return false
        ProxyServiceManager.startCoreService(requireContext())
        dirty = true
        render()
        return true
    }

    private fun renderProfiles() {
        val profiles = LocalProxyProfiles.all()
        // The quick import row appears only while no profile exists. After that, the toolbar plus
        // is the entry point.
        if (profiles.isEmpty()) {
            row("快速导入", "粘贴节点").setOnClickListener { quickImport() }
        }

        profiles.forEach { p ->
            val isChain = p.type == "chain"
            // IPv6 地址加方括号
            val host = if (p.host.contains(':')) "[${p.host}]" else p.host
            // Chains show their hop count instead of an address. Other types show host and port:
            // host ::1 with port 1080 gives [::1]:1080, because any host containing a colon is
            // bracketed.
            val row = row(p.name, if (isChain) "${p.hops.size} 跳" else "$host:${p.port}") as LinearLayout
            // 类型小标（链式显示"链式"）
            row.addView(
                TextView(requireContext()).apply {
                    // A chain shows 链式, and any other type shows its name in upper case, so socks5
                    // becomes SOCKS5. The badge is inserted at index 0, ahead of the row's
                    // inflated children.
                    text = if (isChain) "链式" else p.type.uppercase()
                    textSize = 12f
                    setTextColor(0xFF126CF4.toInt())
                    setBackgroundResource(R.drawable.proxy_soft)
                    val h = dp(7)
                    val v = dp(3)
                    setPadding(h, v, h, v)
                },
                0,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = dp(10) },
            )
            // The arrow marks the row as tappable for editing.
            row.findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE

            // 点击: 编辑
            row.setOnClickListener { editProfile(p) }
            // 长按: 重命名 / 复制 / 删除
            row.setOnLongClickListener {
                // The long press always consumes the event. Every option works on the profiles
                // list captured in this render, not on a reloaded list.
                AlertDialog.Builder(requireContext())
                    .setTitle(p.name)
                    .setItems(arrayOf("重命名", "复制", "删除")) { _, which ->
                        when (which) {
                            // Renaming rewrites only the entry with the same id and saves the full
                            // list through saveProfiles, which also starts the core service.
                            0 -> editDialog("重命名", p.name, InputType.TYPE_CLASS_TEXT, ProfileNameValidator(profiles, p)) { newName ->
                                saveProfiles(profiles.map { if (it.id == p.id) it.copy(name = newName) else it })
                            }
                            1 -> {
                                // Takes the first unused name. If A 的副本 is taken, the sequence
                                // tries A 的副本(2), then (3), and so on. The numbered form starts at
                                // 2 because 1 maps to the bare form.
                                val copyName = generateSequence(1) { it + 1 }
                                    .map { if (it == 1) "${p.name} 的副本" else "${p.name} 的副本($it)" }
                                    .first { name -> profiles.none { it.name == name } }
                                // The copy is not saved here. It opens in the editor with the id
                                // of a blank LocalProfile.
                                editProfile(p.copy(id = LocalProfile().id, name = copyName))
                            }
                            else -> confirmDelete(p)
                        }
                    }
                    .show()
                true
            }
        }
        hint("本地代理可在新建策略组时选择。点按编辑，长按可重命名、复制或删除。")

        // 节点的前置代理: 候选由 LocalProxyProfiles.eligibleApiFront 筛选
        val front = LocalProxyProfiles.apiFront
        // Only profiles that eligibleApiFront accepts can be picked, and they come from the list
        // loaded at the top of this render.
        val candidates = profiles.filter { LocalProxyProfiles.eligibleApiFront(it) }
        (row("节点的前置代理", null) as LinearLayout).apply {
            val tv = TextView(requireContext()).apply {
                // The label is the name of the candidate with the stored id. A stored id that
                // matches no candidate shows 已失效, and no stored id shows 无.
                text = "${candidates.find { it.id == front }?.name ?: if (front != null) "已失效" else "无"}  ▾"
                // 不撑压左侧标题: 名称限宽, 超出部分末尾截断
                maxLines = 1
                // The label is capped at half the screen width so the row title keeps its space.
                maxWidth = resources.displayMetrics.widthPixels / 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(0xFF126CF4.toInt())
                setPadding(dp(10), dp(6), dp(10), dp(6))
                setBackgroundResource(R.drawable.proxy_field)
            }
            addView(tv)
            setOnClickListener {
                // Index 0 is the null entry, meaning no front proxy. Each menu item gets id i + 1
                // and order i, and the click handler maps back with itemId - 1.
                val pick: List<LocalProfile?> = listOf(null) + candidates
                PopupMenu(requireContext(), tv).apply {
                    pick.forEachIndexed { i, p -> menu.add(1, i + 1, i, p?.name ?: "无") }
                    menu.setGroupCheckable(1, true, true)
                    // When front is null, the null entry at index 0 matches and 无 is checked. A
                    // stored id that is not among the candidates gives -1, so nothing is checked.
                    pick.indexOfFirst { it?.id == front }.takeIf { it >= 0 }
                        ?.let { menu.getItem(it).isChecked = true }
                    // Stores the chosen id, or null for 无, then marks the change and redraws the
                    // label.
                    setOnMenuItemClickListener { item ->
                        LocalProxyProfiles.apiFront = pick[item.itemId - 1]?.id
                        dirty = true
                        render()
                        true
                    }
                    show()
                }
            }
        }
    }

    /** 弹出文本框粘贴节点后导入 */
    private fun quickImport() {
        // The field is multi-line with suggestions off, four to eight lines tall, and its text
        // starts at the top left.
        val input = EditText(requireContext()).apply {
            hint = "粘贴节点"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            minLines = 4
            maxLines = 8
            gravity = Gravity.TOP or Gravity.START
        }
        val container = LinearLayout(requireContext()).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Buttons get null listeners here and their real ones after show, because getButton
        // returns the buttons only once the dialog is showing.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("快速导入")
            .setView(container)
            .setNeutralButton("从剪贴板粘贴", null) // 监听器另设: 粘贴后不关闭弹窗
            .setNegativeButton("取消", null)
            .setPositiveButton("导入", null) // 监听器另设: 校验失败须留在弹窗
            .show()
        // 贴完弹窗不动: 用户确认内容再点导入
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // Only the text of the first clip item is read. A missing clip, an empty clip or blank
            // text leaves the field unchanged and shows an error instead.
            val cb = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cb.primaryClip
                ?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)?.text
            if (clip.isNullOrBlank()) {
                input.error = "剪贴板中没有文本"
            } else {
                input.setText(clip)
                input.setSelection(input.length())
            }
        }
        // The button is disabled before the launch so that repeated taps cannot start a second
        // import. importQuickProfiles gets the dialog, the button and the field to finish the
        // flow.
        val importButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        importButton.setOnClickListener {
            val text = input.text.toString()
            if (text.isBlank()) {
                input.error = "请先粘贴节点"
                return@setOnClickListener
            }
            importButton.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch {
                importQuickProfiles(this@VeloSettingsFragment, dialog, importButton, input, text)
            }
        }
    }

    /** 删除前校验：被前置代理或其它节点引用时提示先移除 */
    private fun confirmDelete(p: LocalProfile) {
        // This list is captured now. If deletion is confirmed, this list without p is what gets
        // saved.
        val all = LocalProxyProfiles.all()
        // If p is the API front proxy, deletion is blocked outright.
        if (LocalProxyProfiles.apiFront == p.id) {
            requireContext().toast("请先更换节点的前置代理")
            return
        }
        // Any profile that lists p as a hop or as its own front blocks deletion. Only the first
        // such profile is named in the toast.
        val used = all.firstOrNull { g ->
            g.hops.contains(p.id) || g.front == p.id
        }
        if (used != null) {
            requireContext().toast("请先从「${used.name}」移除此节点")
            return
        }
        AlertDialog.Builder(requireContext())
            .setMessage("删除「${p.name}」？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                val ok = LocalProxyProfiles.save(all.filterNot { it.id == p.id })
                // Only after a successful save are the two selection keys in the MAIN store
                // cleared, and only if they still hold p's id.
                if (ok) {
                    // 清掉指向被删节点的选中记录
                    val kv = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
                    listOf("SELECTED_SERVER", "GLOBAL_SELECTED_SERVER")
                        .forEach { if (kv.decodeString(it) == p.id) kv.removeValueForKey(it) }
                    dirty = true
                    render()
                } else {
                    requireContext().toast("删除失败")
                }
            }
            .show()
    }

    // endregion

    // region 二、网络

    private fun renderNetwork() {
        val snapshot = VeloSettings.load()
        // Network values are written to the store at once. The kernel picks them up on the restart
        // that follows leaving the page.
        hint("改动在离开本页时重启内核生效。")

        // This switch is placed above the VPN header, so the rows under that header follow it.
        switchRow("VPN", "通过 VpnService 自动路由系统所有流量; 关闭后只提供本地代理端口", "velo_vpn", snapshot.vpn)
        header("VPN")
        switchRow("允许应用绕过 VPN", "允许应用自己选择不走 VPN", "velo_allow_bypass", snapshot.allowBypass)
        choiceRow("TUN 的 IPv6", "velo_tun_ipv6", snapshot.tunIpv6, TUN_IPV6)
        switchRow(
            "DNS 劫持",
            "把系统 DNS 请求交给内核处理, 域名分流靠它",
            "velo_dns_hijack",
            snapshot.dnsHijack,
        )
        header("选项")
        switchRow("自动路由", "接管默认路由; 关闭后没有流量进 VPN", "velo_auto_route", snapshot.autoRoute)
        // The IPv6 address row below gets the 未启用 suffix when the snapshot does not carry IPv6. It
        // stays editable either way.
        textRow("网卡地址", "velo_tun_address", snapshot.tunAddress, TunAddressChecker(VeloSettings))
        textRow(
            "网卡 IPv6 地址",
            "velo_tun_address6",
            snapshot.tunAddress6,
            CidrChecker(VeloSettings),
            if (snapshot.carriesIpv6) null else "未启用", // 不承载 IPv6 时注明该地址未启用
        )
        // Edited as a number; intRow turns the text into an Int.
        intRow("MTU", "velo_mtu", snapshot.mtu, MtuChecker(VeloSettings))
    }

    // endregion

    // region 三、DNS

    private fun renderDns() {
        val snapshot = VeloSettings.load()
        // The current DNS routing. Each preset below is compared against it.
        val dns = snapshot.dns

        // 预设: 与当前配置相同的打勾, 点按即套用
        renderDnsCard("快捷设置") {
            for (preset in DnsPreset.values()) {
                val config = preset.config()
                val line = row(preset.title, null) as LinearLayout
                // Presets are compared with ==, so the check mark follows equality of the whole
                // config.
                if (config == dns) {
                    line.addView(
                        TextView(requireContext()).apply {
                            text = "✓"
                            textSize = 20f
                            setTextColor(0xFF126CF4.toInt())
                            contentDescription = "当前方案"
                        },
                    )
                }
                // Tapping the preset that is already active saves nothing. Otherwise render runs
                // only if saveDns succeeded.
                line.setOnClickListener {
                    if (config != dns && saveDns(config)) render() // 已是该方案不空存
                }
            }
        }

        // A renderer object is passed as the card body instead of a lambda, and it is given this
        // fragment.
        renderDnsCard("基础设置", DnsRowsRenderer(dns, this, snapshot))
        renderDnsCard("Fake-IP") {
            switchRow("Fake-IP", null, "velo_fake_ip", snapshot.fakeIp)
            textRow(
                "Fake-IP 网段",
                "velo_fake_ip_range",
                snapshot.fakeIpRange,
                FakeIpRangeChecker(VeloSettings),
            )
            // The domain list has no validation: { null } accepts any text.
            textRow(
                "不用 Fake-IP 的域名",
                "velo_always_real_ip",
                snapshot.alwaysRealIp,
                { null },
            )
        }
        renderDnsCard("DNS 分流", DnsLinkRows(dns, this))
    }

    /** 单字段条目：点按编辑，保存后写回 DNS 配置 */
    fun renderDnsField(title: String, value: String, validate: (String) -> String?, update: (String) -> DnsRouting) {
        // Comma-separated values get one space after each comma, so "a.com,b.com" shows as "a.com,
        // b.com". An empty value splits into one empty string, joins back to empty and shows 未设置.
        val summary = value.split(',').joinToString(", ") { it.trim() }
        row(title, summary.ifEmpty { "未设置" }).apply {
            findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE
            setOnClickListener {
                // update builds a complete DnsRouting from the edited text. That config is saved,
                // and render runs only if the save worked.
                editDialog(title, value, InputType.TYPE_CLASS_TEXT, validate) { newValue ->
                    if (saveDns(update(newValue))) render()
                }
            }
        }
    }

    /** 分组标题 + 把 [body] 新加的行收进一张圆角卡片, 行间加 1dp 分割线 */
    private fun renderDnsCard(title: String, body: () -> Unit) {
        header(title)
        // The header was added before this count was taken, so it stays in container. Every child
        // that body adds after this point is moved into the card.
        val start = container.childCount
        body()
        val card = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.proxy_field)
        }
        // The loop always takes the child at index start, because each removal shifts the next
        // child down. A divider goes before every moved row except the first, so three rows become
        // row, divider, row, divider, row.
        while (start < container.childCount) {
            val child = container.getChildAt(start)
            container.removeViewAt(start)
            if (card.childCount > 0) {
                card.addView(
                    View(requireContext()).apply { setBackgroundColor(0xFFE1E4E9.toInt()) },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply {
                        marginStart = dp(14)
                    },
                )
            }
            card.addView(child)
        }
        // The card is appended at the end of container, where the moved rows used to be.
        container.addView(
            card,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(dp(12), dp(3), dp(12), 0) },
        )
    }

    /** 保存 DNS 配置；失败时提示并返回 false */
    fun saveDns(config: DnsRouting): Boolean {
        // A failed save shows a toast and leaves dirty unchanged. Callers skip render when this
        // returns false.
        if (!VeloSettings.saveDns(config)) {
            requireContext().toast("DNS 设置保存失败")
            return false
        }
        dirty = true
        return true
    }

    /** DNS 组 / DNS 规则共用的列表页: 内容全在 [DnsListView], 这里只供上下文 */
    private fun renderDnsList() {
        // Both DNS list pages use this method. The view's second argument is true only on the DNS
        // groups page.
        val app = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // The display data is built on Dispatchers.Default with the application context
            // captured beforehand. After that, container's parent is hidden and the list view is
            // added to the root LinearLayout with height 0 and weight 1, so it fills the remaining
            // space.
            val dnsList = withContext(Dispatchers.Default) {
                RenderKernelDisplay(app).run()
            }
            // 隐藏原设置容器, 列表占满剩余空间
            (container.parent as View).visibility = View.GONE
            (mDatabind.root as LinearLayout).addView(
                DnsListView(requireContext(), page == PAGE_DNS_GROUPS, dnsList, DnsSaveReference(this@VeloSettingsFragment)),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ),
            )
        }
    }

    // endregion

    // region 规则管理

    private fun renderRules() {
        // Follows the same flow as renderDnsList. RuleManagementView gets the built state, the
        // application context wrapped in SendEmptyMessage, and this fragment wrapped in
        // OpenVeloDebugRules.
        val app = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val state = withContext(Dispatchers.Default) {
                RenderKernelDisplay(app).run()
            }
            val root = mDatabind.root as LinearLayout
            // 隐藏原设置容器, 由 RuleManagementView 占满剩余空间
            (container.parent as View).visibility = View.GONE
            root.addView(
                RuleManagementView(
                    requireContext(),
                    state,
                    SendEmptyMessage(app),
                    OpenVeloDebugRules(this@VeloSettingsFragment),
                ),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ),
            )
        }
    }

    // endregion

    // region GEOIP 数据库

    private fun renderGeoip() {
        val snapshot = VeloSettings.load()
        hint("内核只读本地的 GEOIP 库(mmdb 格式), 不会自己下载; 没有的话 GEOIP 规则一条都不命中。下载或更换后要重启内核才生效。")
        geoRow("国家库(Country.mmdb)", "Country.mmdb")
        geoRow("运营商库(GeoLite2-ASN.mmdb, 可选)", "GeoLite2-ASN.mmdb")
        // An unset URL reads as empty and shows the default label. The edit dialog accepts any
        // text, and the trimmed value is stored, so saving an empty field stores an empty string.
        val url = store.decodeString("velo_geoip_url").orEmpty()
        row("国家库下载地址", url.ifEmpty { "默认(jsDelivr, 失败换 GitHub)" }).setOnClickListener {
            editDialog(
                "国家库下载地址",
                url,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                { null },
            ) { newUrl ->
                store.encode("velo_geoip_url", newUrl)
                dirty = true
                render()
            }
        }
        switchRow(
            "国内 IP 直连",
            "在兜底规则前加 GEOIP,CN,DIRECT: 名单没收录的国内服务也直连",
            "velo_geoip_cn_direct",
            snapshot.geoipCnDirect,
        )
    }

    // endregion

    // region 组件

    private fun header(text: String) {
        // Adds a bold section title in the primary colour. Inside a DNS card it stays outside the
        // card, because renderDnsCard adds it before recording the child count.
        TextView(requireContext()).apply {
            this.text = text
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            paint.isFakeBoldText = true
            setPadding(dp(16), dp(18), dp(16), dp(4))
        }.let { container.addView(it) }
    }

    private fun hint(text: String) {
        TextView(requireContext()).apply {
            this.text = text
            textSize = 12f
            setTextColor(0xFF777777.toInt())
            setPadding(dp(16), dp(12), dp(16), dp(8))
        }.let { container.addView(it) }
    }

    /**
     * Inflates item_velo_setting without attaching it, then appends it to container and returns
     * it. The summary view is hidden when the summary is null or empty. Callers reveal the arrow,
     * toggle or action views as they need.
     */
    fun row(title: String, summary: String?): View {
        val v = LayoutInflater.from(requireContext()).inflate(R.layout.item_velo_setting, container, false)
        v.findViewById<TextView>(R.id.title).text = title
        v.findViewById<TextView>(R.id.summary).apply {
            text = summary
            visibility = if (summary.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        container.addView(v)
        return v
    }

    /** 摘要追注覆盖标记; 区分「用户值」与「默认」全靠它, 也是长按恢复的入口 */
    private fun overrideNote(key: String?, summary: String?): String? = when {
        // The marker is added only when a key is given and VeloSettings reports it as overridden.
        // For example, 1500 becomes "1500 · 已覆写", and a missing summary becomes 已覆写 alone.
        key == null || !VeloSettings.isOverridden(key) -> summary
        summary.isNullOrEmpty() -> "已覆写"
        else -> "$summary · 已覆写"
    }

    /** 长按恢复默认值 */
    private fun View.resettable(key: String?) {
        if (key == null) return
        // When the key is not overridden, returning false leaves the long press unconsumed.
        // Otherwise the key is reset, dirty is set and the page is redrawn, which removes the
        // override note.
        setOnLongClickListener {
            // 未覆写时不处理长按
            if (!VeloSettings.isOverridden(key)) return@setOnLongClickListener false
            VeloSettings.reset(key)
            dirty = true
            requireContext().toast("已恢复默认")
            render()
            true
        }
    }

    private fun navRow(title: String, summary: String?, target: String) {
        row(title, summary).apply {
            findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE
            // Navigates through action_to_veloSettings with args(target), so target becomes the
            // page argument of the destination.
            setOnClickListener { nav().navigateAction(R.id.action_to_veloSettings, args(target)) }
        }
    }

    /**
     * checked is the value drawn into this row. A tap stores its inverse and redraws, so the next
     * tap reads the new value from a fresh snapshot.
     */
    fun switchRow(title: String, summary: String?, key: String, checked: Boolean) {
        row(title, overrideNote(key, summary)).apply {
            findViewById<SwitchCompat>(R.id.toggle).apply {
                visibility = View.VISIBLE
                isChecked = checked
            }
            setOnClickListener {
                store.encode(key, !checked)
                dirty = true
                render()
            }
            resettable(key)
        }
    }

    private fun textRow(title: String, key: String, value: String, check: (String) -> String?, suffix: String? = null) {
        // For example, an empty value with suffix 未启用 and an overridden key gives 未配置 · 未启用 · 已覆写.
        // The dialog starts from value, and the trimmed text that passes check is stored as a
        // string.
        row(title, overrideNote(key, value.ifEmpty { "未配置" } + (suffix?.let { " · $it" } ?: ""))).apply {
            setOnClickListener {
                editDialog(title, value, InputType.TYPE_CLASS_TEXT, check) { newValue ->
                    store.encode(key, newValue)
                    dirty = true
                    render()
                }
            }
            resettable(key)
        }
    }

    private fun intRow(title: String, key: String, value: Int, check: (String) -> String?) {
        row(title, overrideNote(key, value.toString())).apply {
            setOnClickListener {
                // toInt() throws on text that is not a plain integer, so check has to reject such
                // text before onSave runs.
                editDialog(title, value.toString(), InputType.TYPE_CLASS_NUMBER, check) { newValue ->
                    store.encode(key, newValue.toInt())
                    dirty = true
                    render()
                }
            }
            resettable(key)
        }
    }

    /** 单选弹窗。提供 [onSaveValue] 时由它保存, 否则直接写 [key]; 选了新值后标记 dirty 并重绘 */
    private fun choiceRow(
        title: String,
        key: String?,
        value: String,
        options: List<Pair<String, String>>,
        suffix: String? = null,
        onSaveValue: ((String) -> Unit)? = null,
    ) {
        // A value missing from options is shown raw, and current becomes -1, so the picker opens
        // with nothing checked.
        val label = options.find { it.first == value }?.second ?: value
        row(title, overrideNote(key, label + (suffix?.let { " · $it" } ?: ""))).apply {
            setOnClickListener {
                val current = options.indexOfFirst { it.first == value }
                AlertDialog.Builder(requireContext())
                    .setTitle(title)
                    .setSingleChoiceItems(options.map { it.second }.toTypedArray(), current) { dialog, which ->
                        dialog.dismiss()
                        val newValue = options[which].first
                        // Picking the current option again only closes the dialog. invoke returns
                        // Unit, which is non-null, so the key is written only when no onSaveValue
                        // is given.
                        if (newValue != value) {
                            onSaveValue?.invoke(newValue) ?: key?.let { store.encode(it, newValue) }
                            dirty = true
                            render()
                        }
                    }.show()
            }
            resettable(key)
        }
    }

    private fun udpOutboundRow(value: String) {
        val outbound = "velo_udp_outbound"
        // The summary always ends with the note about overriding rules. An empty value means UDP
        // is not forced.
        row("强制 UDP 出站", overrideNote(outbound, (value.ifEmpty { "不强制(按规则分流)" }) + " · 全部 UDP 走指定节点, 覆盖规则")).apply {
            // The choices are rebuilt on each tap: the empty entry first, then proxy names from
            // KernelConfigRenderer.render. A null result leaves only the empty entry, and a stored
            // name that is not in the list opens with nothing checked.
            setOnClickListener {
                // 首项空串即「不强制」, 其后是渲染出的节点名
                val pick = (listOf("") + KernelConfigRenderer.render(requireContext(), true)
                    ?.proxies?.map { it.name }.orEmpty())
                AlertDialog.Builder(requireContext())
                    .setTitle("强制 UDP 出站")
                    .setSingleChoiceItems(
                        pick.map { it.ifEmpty { "不强制(按规则分流)" } }.toTypedArray(),
                        pick.indexOf(value),
                    ) { dialog, which ->
                        dialog.dismiss()
                        if (pick[which] != value) {
                            // 选「不强制」即恢复默认
                            if (pick[which].isEmpty()) VeloSettings.reset(outbound) else store.encode(outbound, pick[which])
                            dirty = true
                            render()
                        }
                    }.show()
            }
            resettable(outbound)
        }
    }

    // endregion

    // region geo 库下载

    private fun geoRow(title: String, fileName: String) {
        // downloading is checked first, so a running download shows 下载中… even if an older file
        // exists.
        val file = VeloGeo.file(requireContext(), fileName)
        // The size is shown in MiB with one decimal, using the US locale's decimal point, so
        // 5,242,880 bytes shows as 5.0 MB. The file's last-modified time follows.
        val summary = when {
            fileName in downloading -> "下载中…"
            !file.exists() -> "未下载"
            else -> "%.1f MB · %s".format(
                Locale.US,
                file.length() / 1_048_576.0,
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(file.lastModified())),
            )
        }
        row(title, summary).apply {
            findViewById<Button>(R.id.action).apply {
                visibility = View.VISIBLE
                isEnabled = fileName !in downloading // 下载中禁用, 防重复下载
                // The label depends only on whether the file exists, not on whether a download is
                // running.
                text = if (file.exists()) "更新" else "下载"
                setOnClickListener { download(fileName) }
            }
        }
    }

    /**
     * Only the country database gets the custom URL, which is null when unset. The ASN file always
     * gets null.
     */
    private fun download(fileName: String) {
        val app = requireContext().applicationContext
        // 自定义地址只用于国家库
        val url = if (fileName == "Country.mmdb") store.decodeString("velo_geoip_url") else null
        // The name is added and the page redrawn before the coroutine starts, so the button is
        // already disabled when the download begins.
        downloading += fileName
        render() // 显示下载中状态(按钮禁用直到完成)
        // Runs in the fragment's lifecycleScope rather than the view's, so it can finish after the
        // view is gone. The toast uses the application context, and render is skipped when view is
        // null.
        lifecycleScope.launch {
            val err = withContext(Dispatchers.IO) { downloadError(app, fileName, url) }
            downloading -= fileName
            // downloadError returns null on success and error text otherwise. Only a success sets
            // dirty.
            if (err == null) dirty = true
            app.toast(if (err == null) "下载完成, 离开本页后生效" else "下载失败: $err")
            if (view != null) render() // 视图仍在时刷新, 解锁按钮
        }
    }

    // endregion

    /** 文本/数字输入弹窗，check 返回非空即作为错误提示显示在输入框上，弹窗不关闭 */
    private fun editDialog(title: String, value: String, inputType: Int, check: (String) -> String?, onSave: (String) -> Unit) {
        // The value is prefilled, with the cursor at its end.
        val input = EditText(requireContext()).apply {
            setText(value)
            setSelection(value.length)
            this.inputType = inputType
        }
        val container = LinearLayout(requireContext()).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(container)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, null) // 监听器另设: 校验不过时不关窗
            .show()
        // Text is trimmed before both check and onSave. The dialog is dismissed before onSave
        // runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val text = input.text.toString().trim()
            val error = check(text)
            if (error != null) {
                input.error = error
            } else {
                dialog.dismiss()
                onSave(text)
            }
        }
    }

    /** dp 转 px */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val PAGE_BASIC = "basic"
        const val PAGE_NETWORK = "network"
        const val PAGE_DNS = "dns"
        const val PAGE_ADVANCED = "advanced"
        const val PAGE_PROFILES = "profiles"
        const val PAGE_RULES = "rules"
        const val PAGE_DNS_GROUPS = "dns_groups"
        const val PAGE_DNS_RULES = "dns_rules"
        const val PAGE_GEOIP = "geoip"
        private const val PAGE = "page"

        /** 有设置改动待内核重新加载; 页面销毁时据此通知服务一次 */
        var dirty = false

        // Builds the bundle that navRow passes. page reads it back through the same private PAGE
        // key.
        fun args(page: String) = Bundle().apply { putString(PAGE, page) }

        // Each option pairs the stored value with its label. The first element is what gets
        // written, and the second is what gets shown.
        private val BLOCK_QUIC = listOf("auto" to "自动(仅代理流量)", "on" to "全部拦截", "off" to "不拦截")
        private val TUN_IPV6 = listOf("block" to "阻断(默认)", "auto" to "自动(出口有 IPv6 才转发)", "forward" to "转发", "off" to "不处理(IPv6 会绕过代理)")
        // 日志级别: 只列内核认的四档
        private val LOG_LEVELS = listOf("error" to "error", "warning" to "warn", "info" to "info", "debug" to "debug")
        // Keys are strings so they match snapshot.rulesetHours.toString(). The save handler turns
        // them back into an Int.
        private val RULESET_HOURS = listOf("0" to "不自动刷新", "6" to "每 6 小时", "12" to "每 12 小时", "24" to "每 24 小时", "72" to "每 3 天")
    }
}
