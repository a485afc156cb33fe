/*
 * Shows the local geosite and geoip rule files and lets the user update them through the proxy.
 * initView sets up the toolbar, binds the view model and ProxyClick, then calls refreshInfo, which
 * fills the view model's fields from GeoUpdater. A tap on update reads the SOCKS port from the
 * SETTING store and passes it to GeoUpdater.updateNow. Its callback sets the status text, shows a
 * toast and refreshes the info. The updating flag is set by the click and cleared in the callback,
 * so a second tap is ignored while an update runs.
 */
package com.network.naiyou.ui.fragment.me

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.initClose
import com.network.naiyou.app.extension.toast
import com.network.naiyou.app.util.GeoUpdater
import com.network.naiyou.app.util.Utils
import com.network.naiyou.databinding.FragmentResourceBinding
import com.network.naiyou.viewmodel.state.ResourceViewModel
import com.tencent.mmkv.MMKV

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import me.hgj.jetpackmvvm.ext.nav

/**
 * 资源管理：查看并通过代理更新 geosite / geoip 规则文件。
 */
class ResourceManagerFragment : BaseFragment<ResourceViewModel, FragmentResourceBinding>() {

    /**
     * Opened lazily in MMKV multi-process mode, so a port value written by another process is read
     * here too.
     */
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    @Volatile
    private var updating = false

    override fun layoutId(): Int = R.layout.fragment_resource

    override fun initView(savedInstanceState: Bundle?) {
        val toolbar = mDatabind.root.findViewById<Toolbar>(R.id.toolbar)
        val title = mDatabind.root.findViewById<TextView>(R.id.tv_title)
        mActivity.setSupportActionBar(toolbar)
        title.text = "资源管理"
        toolbar.initClose("") { nav().navigateUp() }
        mDatabind.viewmodel = mViewModel
        mDatabind.click = ProxyClick()
        refreshInfo()
    }

    /** 刷新本地规则的名称、体积与上次更新时间。 */
    private fun refreshInfo() {
        val info = GeoUpdater.localInfo(requireContext())
        // Entry 0 feeds the geosite line and entry 1 the geoip line; if either is absent, that
        // field keeps its previous value.
        info.getOrNull(0)?.let { mViewModel.geositeInfo.set("${it.first}   ·   ${formatSize(it.second)}") }
        info.getOrNull(1)?.let { mViewModel.geoipInfo.set("${it.first}   ·   ${formatSize(it.second)}") }
        val t = GeoUpdater.lastUpdateTime()
        // A time of zero or less means no network update was recorded, so the built-in text is
        // shown instead of a date.
        mViewModel.lastUpdate.set(
            if (t > 0L) "上次更新: " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(t))
            else "上次更新: 内置版本(未联网更新)"
        )
    }

    private fun formatSize(bytes: Long): String {
        // For example, 1536 bytes gives 1.5 KB, and 2097152 bytes gives kb = 2048, which is 1024
        // or more, so it shows 2.0 MB.
        if (bytes <= 0L) return "缺失"
        val kb = bytes / 1024.0
        return if (kb >= 1024) String.format(Locale.US, "%.1f MB", kb / 1024)
        else String.format(Locale.US, "%.1f KB", kb)
    }

    inner class ProxyClick {
        fun update() {
            // Returns at once while an earlier update is still pending, because only the callback
            // clears the flag.
            if (updating) return
            updating = true
            mViewModel.status.set("正在通过代理更新规则…")
            requireContext().toast("开始更新，请确保已连接")
            val port = Utils.parseInt(
                settingsStorage.decodeString("pref_socks_port"),
                10808
            )
            // The callback uses the application context, because it may run after the fragment has
            // detached, when requireContext would throw.
            val app = requireContext().applicationContext
            GeoUpdater.updateNow(app, port) { ok ->
                updating = false
                if (ok) {
                    mViewModel.status.set("更新成功，请断开并重新连接以生效")
                    app.toast("更新成功，请断开重连使新规则生效")
                } else {
                    mViewModel.status.set("更新失败，请确认已连接后重试")
                    app.toast("更新失败，请先连接后再试")
                }
                // Refreshes after both outcomes, so sizes and time match the files on disk; a
                // screen left meanwhile reads them again when it is opened.
                if (isAdded) refreshInfo()
            }
        }
    }
}
