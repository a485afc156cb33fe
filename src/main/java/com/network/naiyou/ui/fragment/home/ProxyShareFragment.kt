/*
 * Shares this device's proxy with other devices on the same LAN, using settings kept in a
 * multi-process MMKV store under pref_lan_share_* keys. initView loads the controls from storage
 * and then attaches the switch listeners. The switches save their value as soon as they change.
 * Port, user and password are saved only by ProxyClick.save, after it checks them. Every change
 * sends a message to the service and then calls refresh. refresh builds the address list from the
 * live network interfaces and the status text from the stored flag, the IPs and the VPN state; it
 * also runs on resume.
 */
package com.network.naiyou.ui.fragment.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.initClose
import com.network.naiyou.app.extension.toast
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.Utils
import com.network.naiyou.app.util.VPNStatusManager
import com.network.naiyou.databinding.FragmentProxyShareBinding
import com.network.naiyou.viewmodel.state.ProxyShareViewModel
import com.tencent.mmkv.MMKV
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import me.hgj.jetpackmvvm.ext.nav

/**
 * 代理共享（Share Proxy）：把本机代理共享给局域网内其它设备，
 * 同一 WiFi / 热点下的设备把手机 IP:端口 填为代理即可使用。
 *
 * 行为：
 * - 默认关闭；本机可填共享端口（默认 27890），不能占用本机内部代理监听口
 * - 开启后展示局域网 IP:端口（供另一台设备填用）
 * - 可开启用户名 + 密码认证；本机未连接时状态提示「连接后共享才会生效」
 * - 无局域网 IP 时提示「未连接 WiFi / 热点」
 */
class ProxyShareFragment : BaseFragment<ProxyShareViewModel, FragmentProxyShareBinding>() {

    // 多进程模式的设置存储
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    override fun layoutId() = R.layout.fragment_proxy_share

    /**
     * Gives the binding the view model and a ProxyClick instance, so address and status text come
     * from observable fields rather than direct view writes.
     */
    override fun initView(savedInstanceState: Bundle?) {
        val toolbar = mDatabind.root.findViewById<Toolbar>(R.id.toolbar)
        val tvTitle = mDatabind.root.findViewById<TextView>(R.id.tv_title)
        setFragmentActionBar(toolbar)
        tvTitle.text = "代理共享"
        //初始化关闭图标
        toolbar.initClose("") {
            nav().navigateUp()
        }
        mDatabind.viewmodel = mViewModel
        mDatabind.click = ProxyClick()

        // 用户名或密码为空时生成默认用户名 + 随机密码
        ensureCredentials()

        // 回显已保存的配置（必须早于挂 listener，避免触发监听）
        mDatabind.shareSwitch.isChecked = settingsStorage.decodeBool("pref_lan_share_enabled", false)
        // Shows the stored port, or 27890 when none is stored, through the same currentPort used
        // by refresh.
        mDatabind.portEdit.setText(currentPort().toString())
        mDatabind.authSwitch.isChecked = settingsStorage.decodeBool("pref_lan_share_auth", false)
        mDatabind.userEdit.setText(settingsStorage.decodeString("pref_lan_share_user") ?: "")
        mDatabind.passEdit.setText(settingsStorage.decodeString("pref_lan_share_pass") ?: "")

        val shareSwitch = mDatabind.shareSwitch
        val authSwitch = mDatabind.authSwitch

        // Each switch listener saves first, then notifies, then refreshes, because refresh reads
        // the enabled flag back from storage instead of from the switch.
        shareSwitch.setOnCheckedChangeListener { _, isChecked ->
            settingsStorage.encode("pref_lan_share_enabled", isChecked)
            applyToKernel()
            refresh()
        }
        authSwitch.setOnCheckedChangeListener { _, isChecked ->
            settingsStorage.encode("pref_lan_share_auth", isChecked)
            applyToKernel()
            refresh()
        }

        refresh()
    }

    override fun onResume() {
        super.onResume()
        // 进入页面时刷新一次（热点 / WiFi 状态可能变了）
        refresh()
    }

    /**
     * Fills in only missing values, so a saved user or password is never overwritten. A new
     * password is 8 characters, each drawn from a 31-symbol alphabet (23 letters and the digits 2
     * to 9) with SecureRandom.
     */
    private fun ensureCredentials() {
        if (settingsStorage.decodeString("pref_lan_share_user").isNullOrEmpty()) {
            settingsStorage.encode("pref_lan_share_user", "naiyou")
        }
        if (settingsStorage.decodeString("pref_lan_share_pass").isNullOrEmpty()) {
            val chars = "abcdefghjkmnpqrstuvwxyz23456789"
            val random = SecureRandom().asKotlinRandom()
            settingsStorage.encode("pref_lan_share_pass", (1..8).map { chars.random(random) }.joinToString(""))
        }
    }

    /** 当前生效的共享端口（pref_lan_share_port，缺省用出厂默认） */
    private fun currentPort(): Int = Utils.parseInt(
        settingsStorage.decodeString("pref_lan_share_port"),
        27890
    )

    /** 根据开关状态刷新鉴权字段、局域网地址行的显示，以及地址和状态文字 */
    private fun refresh() {
        // Address-row visibility follows the stored flag, while auth-field visibility follows the
        // live switch state.
        val enabled = settingsStorage.decodeBool("pref_lan_share_enabled", false)
        mDatabind.authFields.visibility = if (mDatabind.authSwitch.isChecked) View.VISIBLE else View.GONE
        mDatabind.addressRow.visibility = if (enabled) View.VISIBLE else View.GONE

        val ips = lanIPv4s()
        val port = currentPort()
        mViewModel.address.set(
            if (ips.isEmpty()) "未连接 WiFi / 热点"
            else ips.joinToString("\n") { "$it:$port" }
        )
        // The checks run in order, so a disabled share reads as closed even with no IPs. An
        // enabled share with IPs but no VPN connection gets the not-connected hint.
        mViewModel.status.set(
            when {
                !enabled -> "共享已关闭"
                ips.isEmpty() -> "未获取到局域网地址：请连接 WiFi 或打开本机热点"
                !VPNStatusManager.get().isConnect() -> "本机未连接：连接后共享才会生效"
                else -> "共享中"
            }
        )
    }

    /** 枚举本机局域网（WiFi/热点，192.168.x.x / 10.x.x.x 等）IPv4 地址，过滤运营商/隧道网口 */
    private fun lanIPv4s(): List<String> {
        return try {
            val exclude = listOf("rmnet", "ccmni", "tun", "dummy", "v4-", "clat", "ppp", "ims", "r_rmnet", "lo")
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { nif -> nif.isUp && !nif.isLoopback && exclude.none { nif.name.startsWith(it) } }
                .flatMap { nif -> nif.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }
                .mapNotNull { it.hostAddress }
                .distinct()
        } catch (e: Exception) {
            // Any failure while listing interfaces gives an empty list, which the UI treats the
            // same as having no LAN.
            emptyList()
        }
    }

    /** 通知服务应用当前的共享设置 */
    private fun applyToKernel() {
        // Sends code 5 with an empty payload, so callers must write the stored values before
        // calling this.
        MessageUtil.sendMsg2Service(requireContext(), 5, "")
    }

    inner class ProxyClick {
        fun save() {
            // Trims the input first: " 8080 " becomes 8080. Text that is not a number, such as
            // "abc", becomes null and is rejected below.
            val port = mDatabind.portEdit.text.toString().trim().toIntOrNull()
            // The port must not equal the internal SOCKS port, which defaults to 10808 when none
            // is stored.
            val socksPort = Utils.parseInt(
                settingsStorage.decodeString("pref_socks_port"),
                10808
            )
            when {
                port == null || port !in 1024..65535 -> {
                    toast(requireContext(), "端口需在 1024 - 65535 之间"); return
                }
                port == socksPort -> {
                    toast(requireContext(), "端口 $port 已被本机内部代理占用，请换一个"); return
                }
            }
            val user = mDatabind.userEdit.text.toString().trim()
            val pass = mDatabind.passEdit.text.toString().trim()
            // Empty credentials are allowed while auth is off. They are simply not stored, so the
            // earlier values stay.
            if (mDatabind.authSwitch.isChecked && (user.isEmpty() || pass.isEmpty())) {
                toast(requireContext(), "开启认证时用户名和密码不能为空"); return
            }
            // Saved as a string to match how currentPort reads it back.
            settingsStorage.encode("pref_lan_share_port", port.toString())
            if (user.isNotEmpty()) settingsStorage.encode("pref_lan_share_user", user)
            if (pass.isNotEmpty()) settingsStorage.encode("pref_lan_share_pass", pass)
            applyToKernel()
            refresh()
            toast(requireContext(), "已保存")
        }
        fun copyAddress() {
            // When there are several IPs, only the first address line is copied.
            val first = mViewModel.address.get()?.lineSequence()?.firstOrNull() ?: return
            // 只拷贝第一行的 "ip:port"，不含冒号的提示文字不拷
            if (!first.contains(':')) return
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("proxy", first))
            toast(requireContext(), "已复制 $first")
        }
    }
}
