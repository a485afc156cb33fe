/*
 * Runs the home screen of a VPN client: once the user is logged in it loads the system config,
 * tracks the selected node, authenticates before connecting, and shows the VPN state and traffic
 * reported through VpnStatusCallbacks. Each node emitted by eventViewModel.appnode imports that
 * node's config, saves its name in the default SharedPreferences and calls
 * requesthomeViewModel.auth(). Results come back through LiveData observers registered in
 * createObserver, and parseState hands them to handler objects built with this fragment. The
 * fragment registers itself with VPNStatusManager on resume and when shown, keeps the callback
 * while paused or hidden, and removes it when its view or the fragment is destroyed. When the
 * state becomes 1, a probe checks two hosts through the local proxy port and writes a colored
 * result line.
 */
package com.network.naiyou.ui.fragment.home

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.kingja.loadsir.core.LoadService
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.jumpByLoginToActivity
import com.network.naiyou.app.ext.loadServiceInit
import com.network.naiyou.app.ext.openEntry
import com.network.naiyou.app.ext.showError
import com.network.naiyou.app.ext.showLoading
import com.network.naiyou.app.ext.showMessage
import com.network.naiyou.app.ext.updateShowMessage
import com.network.naiyou.app.network.EntryLauncher
import com.network.naiyou.app.util.AngConfigManager
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.MemoryLeakPreventionUtil
import com.network.naiyou.app.util.UpdatePrompt
import com.network.naiyou.app.util.Utils
import com.network.naiyou.app.util.VPNManager
import com.network.naiyou.app.util.VPNStateDebugUtil
import com.network.naiyou.app.util.VPNStatusManager
import com.network.naiyou.app.util.VersionUtil
import com.network.naiyou.app.util.VpnStatusCallbacks
import com.network.naiyou.data.model.bean.AppUpdateInfo
import com.network.naiyou.data.model.bean.Node
import com.network.naiyou.databinding.FragmentHomeBinding
import com.network.naiyou.ui.activity.LoginActivity
import com.network.naiyou.viewmodel.request.RequestHomeViewModel
import com.network.naiyou.viewmodel.state.HomeViewModel
import com.tencent.mmkv.MMKV
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.parseState

/**
 * Implements VpnStatusCallbacks so that VPNStatusManager can push state and traffic updates.
 * Several members are internal, and the parseState handlers are constructed with this fragment as
 * an argument.
 */
class HomeFragment : BaseFragment<HomeViewModel, FragmentHomeBinding>(), VpnStatusCallbacks {


    /**
     * Scoped to this fragment through viewModels(), so its result LiveData lives as long as the
     * fragment does.
     */
    internal val requesthomeViewModel: RequestHomeViewModel by viewModels()


    /**
     * A sync runs only when more than syncInterval ms have passed since this time. Because it
     * starts at 0, the first call always syncs.
     */
    private var lastSyncTime = 0L
    private val syncInterval = 500L // Minimum 500ms between syncs

    /**
     * lazyLoadData skips the config request once this is true.
     */
    internal var isDataLoaded = false

    // Node switching tracking
    internal var isNodeSwitching = false
    /**
     * Compared with each incoming node name. Null means no earlier node is known, so the first
     * node seen is not counted as a switch.
     */
    internal var lastNodeName: String? = null
    /**
     * Created on first access, which happens in createObserver after the fragment has its
     * activity.
     */
    internal val defaultSharedPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(mActivity)
    }
    /**
     * Key for the persisted node name, which createObserver reads back so a recreated fragment
     * knows the previous node.
     */
    internal val PREF_LAST_NODE_NAME = "last_node_name"
    /**
     * Falls back to a named single-process instance when defaultMMKV() returns null.
     * startProxyProbe reads the port from here.
     */
    private val settingsStorage: MMKV by lazy {
        MMKV.defaultMMKV() ?: MMKV.mmkvWithID(
            "app_settings",
            MMKV.SINGLE_PROCESS_MODE,
        )
    }

    /**
     * Assigned in initView. The retry lambda and lazyLoadData both call it, so they depend on
     * initView having run first.
     */
    internal lateinit var loadsir: LoadService<Any>
    /**
     * Reset on every onResume, so the legacy tip appears at most once per resume.
     */
    private var legacyTipShownThisResume = false
    override fun layoutId(): Int = R.layout.fragment_home
    override fun initView(savedInstanceState: Bundle?) {
        //初始化view 绑定数据
        mDatabind.viewmodel = mViewModel
        // The layout calls the ProxyClick methods through data binding.
        mDatabind.click = ProxyClick()

        // Tapping the status line runs the probe again, but only while connected.
        mDatabind.probeStatus.setOnClickListener {
            if (VPNStatusManager.get().isConnect()) startProxyProbe()
        }

        // Retry action for the load page: a logged-in user reloads the config with the stored
        // credentials, and anyone else is sent to login.
        loadsir = mDatabind.homeMain.loadServiceInit {
            if (CacheUtil.isLogin) {
                loadsir.showLoading()
                requesthomeViewModel.getSysConfig(CacheUtil.getUserName(), CacheUtil.getPassWord())
            } else {
                jumpByLoginToActivity(nav(), mActivity, LoginActivity::class.java,{
                    Log.e("",CacheUtil.isLogin.toString())
                })
            }
        }
        // 显示版本名称
        refreshVersionLabel()
    }

    // Lazy loading - this method is called when the page becomes visible
    override fun lazyLoadData() {
        // The config is requested only when logged in and not yet loaded. The update check below
        // runs on every call whenever a version name is available.
        if(CacheUtil.isLogin&&!isDataLoaded){
            loadsir.showLoading()
            requesthomeViewModel.getSysConfig(CacheUtil.getUserName(), CacheUtil.getPassWord())
        }
        // Initialize tracking for node changes
        eventViewModel.appnode.value?.let { node ->
            lastNodeName = node.name
            Log.d("HomeFragment", "Initialized lastNodeName = $lastNodeName")
        }
        
        // 获取更新
        activity?.let { activity ->
            VersionUtil.getVersionName(activity)?.let { versionName ->
                requesthomeViewModel.getAppUpdate(versionName)
            }
        }
    }

    /**
     * Registers the callback again, because onDestroyView removes it and the fragment may return
     * without a new createObserver pass.
     */
    override fun onResume() {
        super.onResume()
        // Ensure we re-register VPN status callbacks when the fragment becomes visible again
        VPNStatusManager.get().setStatusCallbacks(this)
        VPNStateDebugUtil.logCallbackAction("REGISTERED", "HomeFragment.onResume")


        // Debounced status sync: only if not recently synced
        syncVPNStatusWithDebounce()

        // Pre-Android 13 systems: one-time tip per Home page visit.
        legacyTipShownThisResume = false
        // Runs after the flag reset so that a fresh resume may show the tip again.
        showLegacyOsTipIfNeeded()
    }

    internal fun showLegacyOsTipIfNeeded() {
        // Checks run in this order: already shown, Android 13 or newer, no download URL. Returning
        // before the flag is set leaves a later call in the same resume free to show the tip once
        // the config arrives.
        if (legacyTipShownThisResume) return
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) return
        val url = appViewModel.sysconfig.value?.user_download.orEmpty()
        if (url.isEmpty()) return
        legacyTipShownThisResume = true
        showMessage(
            "检测到你的系统版本较低(Android 13 以下), 当前版本可能无法正常使用, 建议下载旧版客户端使用。",
            "温馨提示",
            "下载旧版",
            {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            },
            "继续使用"
        )
    }


    /** 启动后异步检测 Google/YouTube 是否可代理访问，结果展示在状态区。 */
    private fun startProxyProbe() {
        // 10808 is passed to Utils.parseInt as the fallback for the stored "pref_socks_port"
        // value.
        val port = Utils.parseInt(settingsStorage.decodeString("pref_socks_port"), 10808)
        Log.d("ProxyProbe", "startProxyProbe: socksPort=$port")
        mDatabind.probeStatus.text = "正在检测代理可用性…"
        // Launched in the view lifecycle scope, so the probe is cancelled when the view is
        // destroyed and never writes to a dead binding.
        viewLifecycleOwner.lifecycleScope.launch {
            // Waits 2.5 s before the first attempt.
            delay(2500)
            // Both hosts are probed at the same time and the result is written only after both
            // finish. The worst case is three attempts, each with 10 s connect and 10 s read
            // timeouts, plus two 2 s gaps.
            val googleDeferred = async { probeWithRetry("www.google.com", port) }
            val youtubeDeferred = async { probeWithRetry("www.youtube.com", port) }
            val gOk = googleDeferred.await()
            val yOk = youtubeDeferred.await()
            Log.d("ProxyProbe", "result: google=$gOk youtube=$yOk")
            mDatabind.probeStatus.text = buildProbeResult(gOk, yOk)
        }
    }

    /**
     * With Google reachable and YouTube not, this builds "代理检测   Google ✓    YouTube ✗ 不可用    ↻
     * 点击重测", with each mark colored.
     */
    private fun buildProbeResult(google: Boolean, youtube: Boolean): CharSequence {
        val sb = SpannableStringBuilder("代理检测   ")
        appendSiteStatus(sb, "Google", google)
        sb.append("    ")
        appendSiteStatus(sb, "YouTube", youtube)
        sb.append("    ↻ 点击重测")
        return sb
    }

    private fun appendSiteStatus(sb: SpannableStringBuilder, name: String, ok: Boolean) {
        sb.append("$name ")
        // The start is recorded after the site name, so only the mark gets colored.
        // EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on the color.
        val start = sb.length
        sb.append(if (ok) "✓" else "✗ 不可用")
        val color = if (ok) 0xFF4CAF50.toInt() else 0xFFF44336.toInt()
        sb.setSpan(ForegroundColorSpan(color), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** 经本地代理请求 https://<host>/generate_204，收到任意 HTTP 响应码即视为可用。 */
    internal fun probeViaProxy(host: String, port: Int): Boolean {
        // Declared outside try so that finally can disconnect it on both the success path and the
        // failure path.
        var conn: HttpURLConnection? = null
        return try {
            val url = java.net.URL("https", host, "/generate_204")
            // Routes the request through an HTTP proxy on the loopback address at the given port.
            val proxy = java.net.Proxy(java.net.Proxy.Type.HTTP, java.net.InetSocketAddress("127.0.0.1", port))
            conn = url.openConnection(proxy) as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("Connection", "close")
            // With redirects off, the first response code is returned as it arrives.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            val code = conn.responseCode
            Log.d("ProxyProbe", "probe $host -> code=$code")
            // Any positive code counts as reachable, including error statuses. HttpURLConnection
            // returns -1 when the response is not valid HTTP, and that counts as a failure.
            code > 0
        } catch (e: Exception) {
            // Timeouts, refused connections and TLS errors all end up here and count as
            // unreachable.
            Log.d("ProxyProbe", "probe $host failed: ${e.message}")
            false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * With the default retries=2 there are up to three attempts. Each runs on Dispatchers.IO
     * because probeViaProxy blocks.
     */
    internal suspend fun probeWithRetry(
        host: String,
        port: Int,
        retries: Int = 2,
    ): Boolean {
        repeat(retries + 1) { attempt ->
            if (
                withContext(Dispatchers.IO) { probeViaProxy(host, port) }
            ) {
                // repeat is inline, so this return leaves probeWithRetry at the first success.
                return true
            }
            // Pauses 2 s between attempts, but not after the last one.
            if (attempt < retries) delay(2000)
        }
        return false
    }

    /**
     * Leaves the callback registered, so state changes keep reaching the fragment while it is
     * paused.
     */
    override fun onPause() {
        super.onPause()

        VPNStateDebugUtil.logCallbackAction("PAUSED", "HomeFragment.onPause - callback kept active")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registers a cleanup block with MemoryLeakPreventionUtil that removes the VPN callbacks.
        super.onViewCreated(view, savedInstanceState)
        
        // Add auto cleanup for memory leak prevention
        MemoryLeakPreventionUtil.addAutoCleanup(this) {
            // Clean up VPN callbacks when view is destroyed
            VPNStatusManager.get().deleteStatusCallbacks()
        }
    }
    
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        
        // Becoming visible registers the callback again and syncs. Becoming hidden only logs, so
        // updates keep arriving in the background.
        if (!hidden) {
            // Fragment became visible - ensure callbacks are set and sync status
            VPNStatusManager.get().setStatusCallbacks(this)
            VPNStateDebugUtil.logCallbackAction(
                "REGISTERED",
                "HomeFragment.onHiddenChanged(visible)"
            )
            
            // Sync current VPN status to ensure UI is up-to-date
            syncVPNStatusWithDebounce()
        } else {
            // Fragment became hidden - callback stays active for background state updates
            VPNStateDebugUtil.logCallbackAction("HIDDEN", "HomeFragment.onHiddenChanged(hidden) - callback kept active")
        }
    }
    
    /**
     * Debounced VPN status sync to prevent excessive calls
     */
    private fun syncVPNStatusWithDebounce() {
        val currentTime = System.currentTimeMillis()
        
        // Example: calls at t=1000 and t=1300 ms. The second is skipped because 300 ≤ 500, and
        // lastSyncTime stays at 1000.
        if (currentTime - lastSyncTime > syncInterval) {
            lastSyncTime = currentTime
            
            // Get current status for logging before sync
            val currentStatus = VPNStatusManager.get().getCurrentStatus()
            VPNStateDebugUtil.logStatusSync("HomeFragment", currentStatus)
            
            // Perform the actual sync
            VPNStatusManager.get().syncCurrentStatus()
        }
    }

    internal fun updateConfig(it: Node){
        // Imports the node with an empty string and null as the remaining arguments.
        AngConfigManager.importConfig(it,"",null)

    }

    override fun createObserver() {
        //监听

        // Restore the last node name saved in prefs
        lastNodeName = defaultSharedPreferences.getString(PREF_LAST_NODE_NAME, null)
        Log.d("HomeFragment", "Restored lastNodeName from prefs: $lastNodeName")

        eventViewModel.appnode.observe(viewLifecycleOwner) {
            // Null nodes are ignored entirely.
            if (it == null) return@observe
            Log.d("HomeFragment", "Node changed: ${it.name}, lastNodeName=$lastNodeName")
            
            // Check if this is a real node switch (not just fragment recreation)
            val isRealNodeSwitch = lastNodeName != null && lastNodeName != it.name
            Log.d("HomeFragment", "isRealNodeSwitch=$isRealNodeSwitch")
            
            mDatabind.nodeTitle.text = it.name
            updateConfig(it)
            // Only set isNodeSwitching if this is a real node switch
            isNodeSwitching = isRealNodeSwitch
            Log.d("HomeFragment", "Setting isNodeSwitching = $isRealNodeSwitch")
            
            // Updated after the comparison, so the next emission is compared with this node.
            lastNodeName = it.name
            // Save the node name for future reference
            defaultSharedPreferences.edit().putString(PREF_LAST_NODE_NAME, it.name).apply()

            showLoading("验证账号中....")
            // Every non-null node authenticates, and the authnodeResult observer below handles the
            // outcome.
            requesthomeViewModel.auth()
        }
        
        // Also handle the case where the fragment is recreated with existing node data
        eventViewModel.appnode.value?.let { node ->
            Log.d("HomeFragment", "Fragment recreated with existing node: ${node.name}, lastNodeName=$lastNodeName")
            
            // Check if this is a real node switch (not just fragment recreation)
            val isRealNodeSwitch = lastNodeName != null && lastNodeName != node.name
            Log.d("HomeFragment", "Fragment recreated - isRealNodeSwitch=$isRealNodeSwitch")
            
            mDatabind.nodeTitle.text = node.name
            updateConfig(node)
            // Only set isNodeSwitching if this is a real node switch
            isNodeSwitching = isRealNodeSwitch
            Log.d("HomeFragment", "Fragment recreated - Setting isNodeSwitching = $isRealNodeSwitch")
            
            lastNodeName = node.name
            // Save the node name for future reference
            defaultSharedPreferences.edit().putString(PREF_LAST_NODE_NAME, node.name).apply()

            showLoading("验证账号中....")
            requesthomeViewModel.auth()
        }
        // Config errors show on the load page, and its retry action requests the config again.
        requesthomeViewModel.sysconfigResult.observe(viewLifecycleOwner) { resultState ->
            parseState(resultState, SysConfigLoaded(this), {
                loadsir.showError(it.errorMsg)
            })
        }
        requesthomeViewModel.appupdateResult.observe(viewLifecycleOwner) { resultState ->
            parseState(resultState, AppUpdateHandler(this), UpdateErrorHandler(this))
        }

        // The auth result from a node change or from switchVpn goes to NodeSelectedHandler on
        // success and to ConnectErrorHandler on error.
        requesthomeViewModel.authnodeResult.observe(viewLifecycleOwner) { resultState ->
            parseState(resultState, NodeSelectedHandler(this), ConnectErrorHandler(this))
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clean up VPN callbacks when view is destroyed


        VPNStatusManager.get().deleteStatusCallbacks()
        VPNStateDebugUtil.logCallbackAction("UNREGISTERED", "HomeFragment.onDestroyView")


    }

    override fun onDestroy() {
        super.onDestroy()
        // Final cleanup when fragment is completely destroyed

        VPNStatusManager.get().deleteStatusCallbacks()
        VPNStateDebugUtil.logCallbackAction("UNREGISTERED", "HomeFragment.onDestroy")


    }

    inner class ProxyClick {
        fun switchVpn() {
            //未登录
            if (!CacheUtil.isLogin) {
                jumpByLoginToActivity(nav(), mActivity, LoginActivity::class.java,{
                })

                return
            }

            // When connected, a tap stops the VPN. Otherwise it shows a connecting status and
            // starts auth, whose result goes to the authnodeResult observer.
            if (VPNStatusManager.get().isConnect()) {
                VPNManager.get().StopVPN()
            } else {
                mViewModel.connect_status.set("连接中....")
                showLoading("验证账号中....")
                requesthomeViewModel.auth()

            }
        }

        fun switchNode() {
            // The callback navigates to the node list only if the user is logged in by the time it
            // runs.
            jumpByLoginToActivity(nav(), mActivity, LoginActivity::class.java,{
                if (CacheUtil.isLogin) {
                    it.navigate(R.id.action_global_nodeFragment)
                }
            })
        }

        fun toBayapp() {
        }

    }

    fun buy(){
        // Opens the services entry.
        openEntry(EntryLauncher.TO_SERVICES)


    }
    fun ticket(){
        // Opens the tickets entry only when the user is logged in inside the callback.
        jumpByLoginToActivity(nav(), mActivity, LoginActivity::class.java,{
            if (CacheUtil.isLogin) {
                openEntry(EntryLauncher.TO_TICKETS)
            }
        })


    }

    internal fun showUpdateDialog(info: AppUpdateInfo) {
        // Offers three choices: download now, download in the browser from info.appdown, or
        // cancel.
        updateShowMessage(info.appmsg, "更新提示", "立即下载", DownloadUpdateAction(info, this),
            "浏览器下载", OpenBrowserDownload(info.appdown, this), "取消", CancelUpdateAction)
    }

    /** 版本号一行附上已记录的新版本。 */
    internal fun refreshVersionLabel() {
        // When UpdatePrompt.pending carries an appversion, it is appended in parentheses;
        // otherwise nothing is appended.
        val newer = UpdatePrompt.pending?.appversion?.let { "（新版本 $it）" }.orEmpty()
        // Uses "未知" when the version name is null.
        mViewModel.app_version.set("版本号: ${VersionUtil.getVersionName(mActivity) ?: "未知"}$newer")
    }

    override fun stateChanged(state: Int, profileName: String?, msg: String?) {
        // Log state change
        VPNStateDebugUtil.logStateChange(state, profileName, msg, "HomeFragment.stateChanged")
        
        // Only states 0, 1, 2 and 4 change the UI; any other value leaves it as it is. All four
        // handled states enable the switch button.
        when (state) {
            0 -> {
                mDatabind.btnswit.isEnabled = true
                mDatabind.btnswit.setBackgroundResource(R.mipmap.btnswitchoff)
                mViewModel.connect_status.set(msg)
                // Clears the old probe result when the state becomes 0.
                mDatabind.probeStatus.text = ""
            }
            1 -> {
                mDatabind.btnswit.isEnabled = true
                mDatabind.btnswit.setBackgroundResource(R.mipmap.btnswitchon)
                mViewModel.connect_status.set(msg)
                
                // State 1 calls Test() and then starts a fresh proxy probe, which waits 2.5 s
                // before checking.
                VPNManager.get().Test()
                startProxyProbe()

            }
            2 -> {
                mDatabind.btnswit.isEnabled = true
                mDatabind.btnswit.setBackgroundResource(R.mipmap.btnswitchon)
                mViewModel.connect_status.set(msg)
            }

            4 -> {
                mDatabind.btnswit.isEnabled = true
                mDatabind.btnswit.setBackgroundResource(R.mipmap.btnswitchon)
                mViewModel.connect_status.set(msg)
            }

        }
    }

    // Implement required VpnStatusCallbacks methods
    override fun trafficUpdated(profileId: Long, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        // Update traffic UI with real-time data
        Log.d("HomeFragment", "trafficUpdated called: txRate=$txRate, rxRate=$rxRate, txTotal=$txTotal, rxTotal=$rxTotal")
        
        // Skips the update when the fragment has no activity, since the callback stays registered
        // while the fragment is hidden or paused.
        activity?.let { act ->
            // Format speed and totals
            val rxSpeed = android.text.format.Formatter.formatFileSize(act, rxRate) + "/s"
            val txSpeed = android.text.format.Formatter.formatFileSize(act, txRate) + "/s"
            val txTotalFormatted = android.text.format.Formatter.formatFileSize(act, txTotal)
            val rxTotalFormatted = android.text.format.Formatter.formatFileSize(act, rxTotal)
            
            // Update ViewModel observable fields
            mViewModel.upload_speed.set("↑ $txSpeed")
            mViewModel.download_speed.set("↓ $rxSpeed")
            mViewModel.total_upload.set("总上传: $txTotalFormatted")
            mViewModel.total_download.set("总下载: $rxTotalFormatted")
            
            Log.d("HomeFragment", "UI updated: upload=$txSpeed, download=$rxSpeed")
        }
    }

}
