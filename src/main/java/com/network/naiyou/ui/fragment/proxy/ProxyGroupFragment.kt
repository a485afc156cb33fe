/*
 * Shows the kernel's policy groups as a collapsible three-column grid of group headers and member
 * nodes, lets the user pick a member of a select group, and TCP-pings a group's members. Group
 * data comes from reload, which renders the kernel config off the main thread and keeps either the
 * live state pushed by the kernel broadcast or a state derived offline from saved selections. Both
 * kinds of state land in cachedState and the other cached maps. renderRows only turns those
 * caches, the collapse set and the ping results into adapter rows. A selection updates the caches
 * at once, then after a 250 ms debounce tells the kernel, queries it and reloads, dropping any
 * reload overtaken by a newer tap.
 */
package com.network.naiyou.ui.fragment.proxy

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.network.apiService
import com.network.naiyou.app.util.AngConfigManager
import com.network.naiyou.app.util.CustomPolicyStore
import com.network.naiyou.app.util.GroupSelectionStore
import com.network.naiyou.app.util.PolicyManager
import com.network.naiyou.app.util.ProxyStateClient
import com.network.naiyou.app.util.SpeedtestUtil
import com.network.naiyou.app.util.VPNManager
import com.network.naiyou.app.util.VPNStatusManager
import com.network.naiyou.bg.kernel.clashrs.ClashProxyInfo
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import com.network.naiyou.bg.kernel.config.ProxyNode
import com.network.naiyou.databinding.FragmentProxyGroupsBinding
import com.network.naiyou.ui.adapter.ProxyGroupAdapter
import com.network.naiyou.ui.adapter.ProxyRow
import com.network.naiyou.viewmodel.state.ProxyGroupViewModel
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.hgj.jetpackmvvm.ext.nav
import java.util.concurrent.ConcurrentHashMap

class ProxyGroupFragment : BaseFragment<ProxyGroupViewModel, FragmentProxyGroupsBinding>() {

    /**
     * Starts empty; every later content change goes through setDiffNewData in renderRows.
     */
    private val adapter by lazy { ProxyGroupAdapter(mutableListOf()) }
    /**
     * Holds the names of groups whose members are hidden; it is toggled by tapping a header and
     * seeded once from the render's initial collapse set.
     */
    private val collapsed = HashSet<String>()
    private var initialCollapseApplied = false  // 初始折叠只在首次加载应用一次
    private var selectSeq = 0                   // 选择节流序号，丢弃过期切换调用
    private var manualGroup: String? = null     // render 决定的手动选择组名
    private var defaultGroup = ""               // render 决定的全局默认组名
    private var stateReceiver: BroadcastReceiver? = null
    /**
     * Maps a proxy or group name to its state and is the single source renderRows draws from;
     * reload, live broadcasts and optimistic selection each replace it whole rather than editing
     * it.
     */
    private var cachedState = mapOf<String, ClashProxyInfo>()
    /**
     * Maps a node name to the subtitle built by subtitleOf; renderRows falls back to the member's
     * type when a name is missing.
     */
    private var cachedSubtitles = mapOf<String, String>()
    private var cachedEndpoints = mapOf<String, Pair<String, Int>>()    // 节点名→真实(host,port)，用于 TCP connect 测速
    private var cachedNameToGuid = mapOf<String, String>()            // 节点名→GUID
    private var displayGroups = listOf<String>()                // render 决定的展示组与顺序
    private var groupTypes = mapOf<String, String>()            // 组名→type（select 才可选中）
    // 自定义策略组名
    private var customGroupNames = emptySet<String>()
    // 内核上报的运行态
    private var liveState = mapOf<String, ClashProxyInfo>()
    /**
     * Built on the Default dispatcher so that all caches can be swapped together on the main
     * thread.
     */
    private data class LoadResult(
        val state: Map<String, ClashProxyInfo>,
        val subs: Map<String, String>,
        val endpoints: Map<String, Pair<String, Int>>,
        val nameToGuid: Map<String, String>,
        val displayGroups: List<String>,
        val groupTypes: Map<String, String>,
        val manualGroup: String?,
        val defaultGroup: String,
        val initiallyCollapsed: Set<String>
    )
    // 组名|节点名 → 最近一次 TCP connect 延迟(ms)；测速不切换组
    private val tcppingDelays = ConcurrentHashMap<String, Int>()
    override fun layoutId(): Int = R.layout.fragment_proxy_groups

    override fun initView(savedInstanceState: Bundle?) {
        // Headers take all 3 spans and members take 1, so a header fills its own row and its
        // members flow three per row beneath it.
        val layoutManager = GridLayoutManager(context, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    if (adapter.data.getOrNull(position) is ProxyRow.Header) 3 else 1
            }
        }
        mDatabind.proxyRecycler.layoutManager = layoutManager
        mDatabind.proxyRecycler.adapter = adapter
        // 关闭变更动画，缩短增删与移动动画
        (mDatabind.proxyRecycler.itemAnimator as? SimpleItemAnimator)?.let {
            it.supportsChangeAnimations = false
            it.addDuration = 160
            it.removeDuration = 120
            it.moveDuration = 160
            it.changeDuration = 0
        }

        // A whole-row tap acts only on headers: add returns false when the name is already
        // collapsed, so the same tap removes it, toggling the group.
        adapter.setOnItemClickListener { _, _, position ->
            val row = adapter.data.getOrNull(position)
            if (row is ProxyRow.Header) {
                if (!collapsed.add(row.group.name)) collapsed.remove(row.group.name)
                renderRows()
            }
        }
        // The clicked child view tells the header's test and edit buttons apart from a member
        // tile; any other combination is ignored.
        adapter.setOnItemChildClickListener { _, view, position ->
            val row = adapter.data.getOrNull(position)
            if (view.id == R.id.header_test && row is ProxyRow.Header) {
                testGroup(row.group.name)
            } else if (view.id == R.id.header_edit && row is ProxyRow.Header) {
                editCustomGroup(row.group.name)
            } else if (view.id == R.id.node_root && row is ProxyRow.Member) {
                selectMember(row.groupName, row.info.name)
            }
        }

        mDatabind.btnRefresh.setOnClickListener { refreshNodesFromApi(true) }
        mDatabind.btnAdd.setOnClickListener { editCustomGroup(null) }
    }

    /** TCP connect 测速：并发测量组内节点到真实(host,port)的握手耗时 */
    private fun testGroup(groupName: String) {
        // Only a group present in the cached state can be tested, and only its members with a
        // known host and port, so nested groups and nodes without an endpoint are skipped.
        val info = cachedState[groupName] ?: return
        val targets = info.all.mapNotNull { m -> cachedEndpoints[m]?.let { m to it } }
        if (targets.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            // 所有目标并发测速
            targets.map { (member, endpoint) ->
                async(Dispatchers.IO) {
                    val delay = SpeedtestUtil.tcping(endpoint.first, endpoint.second)
                    // A negative result counts as a failure and leaves any earlier delay in place.
                    if (delay >= 0) tcppingDelays["${groupName}|$member"] = delay.toInt()
                    // Each finished ping asks for a coalesced redraw, so results appear
                    // progressively without one render per node.
                    withContext(Dispatchers.Main) { scheduleRender() }
                }
            }.awaitAll()
            // A final render after all pings makes sure the last results show even if the
            // coalesced render already ran.
            renderRows()
        }
    }

    // 测速回调很密，render 合并到 150ms 窗口
    private var renderPending = false
    private var renderRunnable: Runnable? = null
    /**
     * The first call posts one render 150 ms later, and further calls are ignored until it runs;
     * for example, ten pings finishing within 150 ms produce one render.
     */
    private fun scheduleRender() {
        if (renderPending) return
        renderPending = true
        val r = Runnable {
            renderPending = false
            if (view != null) renderRows()
        }
        renderRunnable = r
        mDatabind.proxyRecycler.postDelayed(r, 150)
    }

    /**
     * Removing the pending render and cancelling the select job stops queued work from touching
     * the binding after the view is gone.
     */
    override fun onDestroyView() {
        renderRunnable?.let { mDatabind.proxyRecycler.removeCallbacks(it) }
        renderRunnable = null
        renderPending = false
        selectJob?.cancel()
        mDatabind.proxyRecycler.adapter = null
        super.onDestroyView()
    }

    private fun selectMember(groupName: String, member: String) {
        if (groupTypes[groupName] != "select") return  // url-test/fallback 等不可手选
        // Both stores are opened in multi-process mode, so these writes are shared with the app's
        // other processes.
        val settingsStorage = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
        val mainStorage = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
        // 持久化每个组的选择
        GroupSelectionStore.put(groupName, member)
        // 节点名有对应 GUID 时写入 SELECTED_SERVER
        cachedNameToGuid[member]?.let { mainStorage.encode("SELECTED_SERVER", it) }
        // 默认组按所选成员类型同步自动选择开关；其他组选中节点时关闭
        if (groupName == defaultGroup) {
            // Picking an auto-type group such as url-test turns automatic selection on; a plain
            // node has no entry in groupTypes, so the check is false and turns it off.
            settingsStorage.encode("pref_auto_select", groupTypes[member] in AUTO_TYPES)
        } else if (member in cachedNameToGuid) {
            settingsStorage.encode("pref_auto_select", false)
        }
        // 乐观刷新缓存并立即重绘
        applySelectionToCache(groupName, member)
        renderRows()

        // Each tap takes a new token and cancels the previous job, so taps at 0 and 100 ms leave
        // only the second one to reach the kernel after its 250 ms wait.
        val token = ++selectSeq
        selectJob?.cancel()
        selectJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(250)  // 快速连点只生效最后一次
            if (token != selectSeq) return@launch
            context?.applicationContext?.let { ctx ->
                ProxyStateClient.selectInGroup(ctx, groupName, member)
                // 切入手动组时，若默认组包含该组，默认组也选中它
                if (groupName == manualGroup) {
                    val defaultNow = cachedState[defaultGroup]
                    // Mirrors applySelectionToCache, so the kernel receives the same default-group
                    // change that the cache already shows.
                    if (defaultNow?.all?.contains(groupName) == true) {
                        ProxyStateClient.selectInGroup(ctx, defaultGroup, groupName)
                        GroupSelectionStore.put(defaultGroup, groupName)
                    }
                }
            }
            // 请求内核回推最新状态
            context?.applicationContext?.let { ProxyStateClient.query(it) }
            // Passing the token lets reload discard its result if another selection started while
            // it was rendering.
            reload(seqCheck = token)
        }
    }

    private var selectJob: Job? = null

    /** 乐观更新缓存：目标组 now=成员；切入手动组时默认组也指向该组 */
    private fun applySelectionToCache(groupName: String, member: String) {
        // Works on a copy, so the new state is published by the single assignment at the end.
        val next = cachedState.toMutableMap()
        next.setNow(groupName, member)
        if (groupName == manualGroup) {
            val defaultNow = next[defaultGroup]
            if (defaultNow?.all?.contains(groupName) == true) next.setNow(defaultGroup, groupName)
        }
        cachedState = next
    }

    private fun MutableMap<String, ClashProxyInfo>.setNow(group: String, member: String) {
        // A group missing from the map stays missing rather than being created.
        this[group]?.let { this[group] = it.copy(now = member) }
    }

    override fun onResume() {
        super.onResume()
        subscribeKernelState()  // now/自动测速变动由内核实时回推
        reload()  // 先用本地组定义+缓存态出图
        refreshNodesFromApi(false)  // 静默拉取订阅节点，有更新则重新加载
    }

    override fun onPause() {
        super.onPause()
        unsubscribeKernelState()
    }

    /** 订阅内核状态广播，实时更新策略组状态 */
    private fun subscribeKernelState() {
        // At most one receiver is kept; a repeated call does nothing until onPause clears it.
        if (stateReceiver != null) return
        val ctx = context?.applicationContext ?: return
        stateReceiver = ProxyStateClient.subscribe(ctx, onState = {
            if (view != null) {
                // A non-empty push replaces the cache directly; an empty push falls back to the
                // offline view only if live data was in use, and is otherwise ignored.
                when {
                    it.isNotEmpty() -> {
                        liveState = it
                        cachedState = it  // 实时态直接得整表，不必重算离线映射
                        renderRows()
                    }
                    liveState.isNotEmpty() -> {
                        // 内核状态清空后回退到离线推导
                        liveState = emptyMap()
                        reload()
                    }
                }
            }
        }, onNodesReady = { if (view != null) reload() })
        ProxyStateClient.query(ctx)  // 主动查询一次当前状态
    }

    private fun unsubscribeKernelState() {
        val r = stateReceiver ?: return
        stateReceiver = null
        // unregisterReceiver throws for a receiver it does not know, and runCatching swallows that
        // failure.
        runCatching { context?.applicationContext?.unregisterReceiver(r) }
    }

    /**
     * showLoading marks a manual refresh: it shows the spinner, disables the button and always
     * ends in reload.
     */
    private fun refreshNodesFromApi(showLoading: Boolean) {
        if (showLoading) {
            mDatabind.loading.visibility = View.VISIBLE
            mDatabind.btnRefresh.isEnabled = false
        }
        viewLifecycleOwner.lifecycleScope.launch {
            var changed = false
            try {
                val response = withContext(Dispatchers.IO) { apiService.getnode(1) }
                // Only a response with ret 1 is imported, and the import's result decides whether
                // the nodes count as changed.
                if (response.ret == 1) {
                    changed = withContext(Dispatchers.Default) {
                        AngConfigManager.importAllNodes(response.data)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // 规则集有更新也需要重新加载
            val rulesChanged = withContext(Dispatchers.IO) { PolicyManager.refresh() }
            // 手动刷新、无缓存或有改动时重新加载；否则只关闭加载态
            if (!showLoading && !changed && !rulesChanged && cachedState.isNotEmpty()) {
                mDatabind.loading.visibility = View.GONE
                mDatabind.btnRefresh.isEnabled = true
            } else {
                reload()
            }
        }
    }

    /**
     * 用 KernelConfigRenderer 渲染结果描述策略组。未连接时用渲染 + GroupSelectionStore 离线推导；
     * 内核上报 Live 实时态时直接使用。
     */
    private fun reload(force: Boolean = false, seqCheck: Int = -1) {
        val ctx = context ?: return
        if (force || cachedState.isEmpty()) mDatabind.loading.visibility = View.VISIBLE  // 有缓存时刷新不闪菊花
        if (force) mDatabind.btnRefresh.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.Default) {
                val render = KernelConfigRenderer.render(ctx, true)
                val subs = render?.proxies?.associate { it.name to subtitleOf(it) } ?: emptyMap()
                // Nodes without a server or port get no endpoint and therefore cannot be pinged.
                val endpoints = render?.proxies?.mapNotNull { p ->
                    val host = p.server ?: return@mapNotNull null
                    val port = p.port ?: return@mapNotNull null
                    p.name to (host to port)
                }?.toMap() ?: emptyMap()
                // Inverts the render's GUID-to-name map; if two GUIDs share a name, the later
                // entry wins.
                val nameToGuid = render?.guidToName?.entries?.associate { it.value to it.key } ?: emptyMap()
                LoadResult(
                    state = if (liveState.isNotEmpty()) liveState else offlineState(render),
                    subs = subs,
                    endpoints = endpoints,
                    nameToGuid = nameToGuid,
                    displayGroups = render?.displayGroups ?: emptyList(),
                    groupTypes = render?.groups?.associate { it.name to it.type } ?: emptyMap(),
                    manualGroup = render?.manualGroup,
                    defaultGroup = render?.defaultGroup ?: "",
                    initiallyCollapsed = render?.initiallyCollapsed ?: emptySet()
                )
            }
            if (seqCheck != -1 && seqCheck != selectSeq) return@launch  // 期间被新点选取代
            cachedState = loaded.state
            cachedSubtitles = loaded.subs
            cachedEndpoints = loaded.endpoints
            cachedNameToGuid = loaded.nameToGuid
            displayGroups = loaded.displayGroups
            groupTypes = loaded.groupTypes
            manualGroup = loaded.manualGroup
            defaultGroup = loaded.defaultGroup
            // Custom group names are reread on every load so that headers can show the edit
            // button.
            customGroupNames = CustomPolicyStore.groups().map { it.name }.toSet()
            // The initial collapse set is applied once per fragment instance, so later reloads
            // keep the user's own toggles.
            if (!initialCollapseApplied) {
                initialCollapseApplied = true
                collapsed.addAll(loaded.initiallyCollapsed)
            }
            mDatabind.loading.visibility = View.GONE
            mDatabind.btnRefresh.isEnabled = true
            renderRows()
        }
    }

    /** 按渲染顺序展示策略组及其成员；纯展示，不重算状态 */
    private fun renderRows() {
        val state = cachedState
        if (state.isEmpty()) {
            mDatabind.emptyHint.visibility = View.VISIBLE
            adapter.setDiffNewData(mutableListOf())
            return
        }
        mDatabind.emptyHint.visibility = View.GONE
        // When the render gives no display order, every entry flagged as a group is shown in the
        // map's order.
        val names = displayGroups.ifEmpty { state.filterValues { it.isGroup }.keys.toList() }
        val rows = mutableListOf<ProxyRow>()
        names.forEach { groupName ->
            val group = state[groupName] ?: return@forEach
            val isCollapsed = groupName in collapsed
            // The header delay prefers this group's ping of the selected member over the delay in
            // the state; for example, a ping of 120 ms beats a state delay of 300 ms.
            val currentSelectDelay = group.now?.let {
                tcppingDelays["${groupName}|${it}"] ?: state[it]?.delayMs
            }
            rows.add(ProxyRow.Header(group, isCollapsed, currentSelectDelay, groupName in customGroupNames))
            if (!isCollapsed) {
                group.all.forEach { memberName ->
                    val member = state[memberName]
                        ?: ClashProxyInfo(memberName, "", null, emptyList(), null, true)
                    // Each tile uses the same order: this group's ping first, then the state's
                    // delay.
                    val cachedDelay = tcppingDelays["${groupName}|${memberName}"] ?: member.delayMs
                    val family = member.copy(delayMs = cachedDelay)
                    val subtitle = cachedSubtitles[memberName] ?: member.type
                    rows.add(ProxyRow.Member(groupName, family, group.now == memberName, subtitle))
                }
            }
        }
        // Rows can still be empty when none of the display groups is present in the state.
        mDatabind.emptyHint.visibility = if (rows.isNotEmpty()) View.GONE else View.VISIBLE
        adapter.setDiffNewData(rows)
    }

    // 新建(group=null)/编辑自定义组：连接中需先停止，改动在重建配置后生效
    private fun editCustomGroup(group: String?) {
        // While connected, the dialog's confirm button stops the VPN before navigating, and cancel
        // leaves both unchanged.
        if (VPNStatusManager.get().isConnect()) {
            AlertDialog.Builder(requireContext())
                .setTitle("需要先停止连接")
                .setMessage("策略组改动要重建配置后才生效，请先停止连接。")
                .setPositiveButton("停止并继续") { _, _ ->
                    VPNManager.get().StopVPN()
                    openCustomPolicy(group)
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        openCustomPolicy(group)
    }

    private fun openCustomPolicy(group: String?) {
        val bundle = Bundle()
        // The group_name key is only set when an existing group is edited.
        if (group != null) bundle.putString("group_name", group)
        nav().navigate(R.id.action_mainFragement_to_customPolicyFragment, bundle)
    }

    /**
     * Reality takes precedence over TLS, so a node with both shows only Reality; for example, type
     * vless with Reality over grpc gives "vless · Reality · grpc".
     */
    private fun subtitleOf(p: ProxyNode): String = buildString {
        append(p.type)
        when {
            p.realityOpts != null -> append(" · Reality")
            p.tls == true -> append(" · TLS")
        }
        p.network?.let { append(" · ").append(it) }
    }

    /** 离线状态由 render 结果推导：叶子节点无 now，策略组 now=上次选择（须属 all）或 all[0] */
    private fun offlineState(render: KernelConfigRenderer.Result?): Map<String, ClashProxyInfo> {
        if (render == null) return emptyMap()
        val saved = GroupSelectionStore.all()
        val out = mutableMapOf<String, ClashProxyInfo>()
        // Each leaf node starts with no selection, no members and no delay, and UDP defaults to
        // true when the render leaves it unset.
        render.proxies.forEach { p ->
            out[p.name] = ClashProxyInfo(p.name, p.type, null, emptyList(), null, p.udp ?: true)
        }
        render.groups.forEach { group ->
            // 手动组优先使用 render 给出的选中项，其次取已保存的选择
            val groupNow = if (group.name == render.manualGroup) {
                render.selectedName ?: saved[group.name]
            } else saved[group.name]
            // A saved name that is no longer among the group's proxies is dropped: with proxies
            // [A, B] and a saved C, now becomes A, and an empty group gets null.
            val now = (groupNow?.takeIf { it in group.proxies } ?: group.proxies.firstOrNull())
            out[group.name] = ClashProxyInfo(group.name, group.type, now, group.proxies, null, true)
        }
        return out
    }

    companion object {
        /**
         * These group types choose their member automatically; selecting one inside the default
         * group turns the auto-select preference on.
         */
        private val AUTO_TYPES = setOf("url-test", "fallback", "load-balance")
    }
}
