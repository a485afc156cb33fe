/*
 * Backs the account screen: a click handler bound into the layout sends each tap to the login
 * flow, an entry, a navigation action or a system intent, while the fragment loads and shows
 * account data and the routing mode. The mode is read from the multi-process MMKV store under
 * "pref_routing_mode" and falls back to BYPASS_LAN_MAINLAND when absent. The switch writes it back
 * through MmkvManager and then messages the service. Account data comes from RequestMeViewModel
 * via getuserinfo, and the userResult observer copies each answer into the cache and into
 * MeViewModel. Logout clears the login flag, then sends its request; the logoutResult observer
 * removes the stored user info.
 */
package com.network.naiyou.ui.fragment.me

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.preference.PreferenceManager
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.dto.ERoutingMode
import com.network.naiyou.app.ext.jumpByLoginToActivity
import com.network.naiyou.app.ext.openEntry
import com.network.naiyou.app.ext.showMessage
import com.network.naiyou.app.network.EntryLauncher
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.util.VPNStatusManager
import com.network.naiyou.databinding.FragmentMeBinding
import com.network.naiyou.ui.activity.LoginActivity
import com.network.naiyou.ui.activity.MainActivity
import com.network.naiyou.viewmodel.request.RequestMeViewModel
import com.network.naiyou.viewmodel.state.MeViewModel
import com.tencent.mmkv.MMKV
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.parseState

class MeFragment : BaseFragment<MeViewModel, FragmentMeBinding>() {
    /**
     * Instance bound as the layout's click variable in initView; being inner, its methods reach
     * the fragment's view models, binding and nav().
     */
    inner class ProxyClick {
        /**
         * Logged out, hands the login activity class to jumpByLoginToActivity with an empty
         * callback; logged in, opens the services entry directly, with no wrapper.
         */
        fun buy(){
            if(!CacheUtil.isLogin()){
                jumpByLoginToActivity(
                    nav(),
                    mActivity,
                    LoginActivity::class.java
                ) { }
            }else{//已登录 跳转
                openEntry(EntryLauncher.TO_SERVICES)

            }

        }
        fun ticket(){
            //工单跳转登录
            if(!CacheUtil.isLogin()){
                jumpByLoginToActivity(
                    nav(),
                    mActivity,
                    LoginActivity::class.java
                ) { }
            }else{//已登录 跳转
                // On the logged-in path the entry still opens inside the jumpByLoginToActivity
                // callback rather than directly.
                jumpByLoginToActivity(
                    nav(),
                    mActivity,
                    LoginActivity::class.java
                ) {
                    openEntry(EntryLauncher.TO_TICKETS)

                }
            }

        }
        /**
         * Same shape as ticket, opening the aff entry; swoftjc below does the same for the profile
         * entry.
         */
        fun ttrul(){
            if(!CacheUtil.isLogin()){
                jumpByLoginToActivity(
                    nav(),
                    mActivity,
                    LoginActivity::class.java
                ) { }
            }else{//已登录 跳转
                jumpByLoginToActivity(
                    nav(),
                    mActivity,
                    LoginActivity::class.java
                ) {
                    openEntry(EntryLauncher.TO_AFF)

                }
            }
        }
        fun swoftjc(){
            if(!CacheUtil.isLogin()){
                jumpByLoginToActivity(
                    nav(),
                    mActivity,
                    LoginActivity::class.java
                ) { }
            }else{//已登录 跳转
                jumpByLoginToActivity(
                    nav(),
                    mActivity,
                    LoginActivity::class.java
                ) {
                    openEntry(EntryLauncher.TO_PROFILE)

                }
            }
        }
        /**
         * Re-syncs the title and switch from the stored mode; a stored value that matches neither
         * known mode leaves both as they are.
         */
        fun vpnRoute(){
            var mode=settingsStorage.decodeString("pref_routing_mode")?: ERoutingMode.BYPASS_LAN_MAINLAND.value
            if(mode==ERoutingMode.GLOBAL_PROXY.value){//当前为全局模式
                mViewModel.mode_title.set("全局(代理全部流量)")
                mDatabind.modeSwitch.isChecked=true
            }else if(mode==ERoutingMode.BYPASS_LAN_MAINLAND.value){//当前模式为智能路由
                mViewModel.mode_title.set("智能路由(绕行国内地址和局域网)")
                mDatabind.modeSwitch.isChecked=false
            }
        }
        /**
         * Navigates inside the jumpByLoginToActivity callback, using the controller passed as it;
         * runLog and resourceManager below navigate with no login check.
         */
        fun PerAppProxy(){
            jumpByLoginToActivity(
                nav(),
                mActivity,
                LoginActivity::class.java
            ) {
               it.navigateAction(R.id.action_mainFragement_to_perAppProxyFragment)
            }

        }
        fun runLog(){
            nav().navigateAction(R.id.action_mainFragement_to_logFragment)
        }
        fun resourceManager(){
            nav().navigateAction(R.id.action_mainFragement_to_resourceFragment)
        }

        /**
         * Does nothing until the shared app view model holds a system config; its download address
         * goes to ACTION_VIEW, so the system picks the app that opens it.
         */
        fun swoftdownload(){
            if (appViewModel.sysconfig.value != null) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(appViewModel.sysconfig.value?.user_download))
                startActivity(intent)
            }
        }

        /**
         * While VPNStatusManager reports a connection this only shows a message; otherwise it
         * blanks the shown account fields, sends the logout request and goes to the login flow
         * without waiting for the answer.
         */
        fun loginOut() {
            if(VPNStatusManager.get().isConnect()){
                showMessage("先断开链接在退出")
            }else{
                mViewModel?.username?.value="未登陆"
                mViewModel?.extime?.value="未登陆"
                mViewModel?.unusedTraffic?.value = ""
                // The session stays stored until the logout request is answered: the request
                // carries its token (see logoutResult). Until then only a new login sets the
                // flag again (see userResult).
                CacheUtil.setIsLogin(false);
                // An exception thrown while issuing the request is swallowed, so the jump to login
                // below still runs.
                try {
                    requestmeViewModel.logout()
                }catch (e:Exception){

                }
                jumpByLoginToActivity(
                        nav(),
                        mActivity,
                        LoginActivity::class.java
                    ) {}
            }

        }

        /**
         * Puts a refreshing label on the button; the userResult success branch sets the plain
         * label back.
         */
        fun refreshTraffic(){
            if(CacheUtil.isLogin()){
                mViewModel.reTraffic.value="正在刷新...."
                requestmeViewModel.getuserinfo()
            }else{
                jumpByLoginToActivity(
                    nav(),
                    mActivity,
                    LoginActivity::class.java
                ) {
                }
            }
        }

        /**
         * Starts MainActivity and finishes the host; overridePendingTransition comes after both so
         * the fade applies to that switch.
         */
        fun tomain(){
            startActivity(Intent(mActivity,MainActivity::class.java))
            mActivity.finish()
            mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private val defaultSharedPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(mActivity)
    }

    /**
     * Opened lazily on first use, in multi-process mode so the stored settings can be shared
     * between the app's processes.
     */
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private var atffurl:String?=null

    override fun layoutId() = R.layout.fragment_me

    /**
     * Example: with no stored mode the value is BYPASS_LAN_MAINLAND, so the title shows smart
     * routing and the switch starts unchecked; user info is asked for only when logged in.
     */
    override fun initView(savedInstanceState: Bundle?) {
        mDatabind.viewmodel = mViewModel
        mDatabind.click = ProxyClick()
        if(CacheUtil.isLogin()){
            requestmeViewModel.getuserinfo()
        }
        mViewModel.reTraffic.value="刷新"
        var mode=settingsStorage.decodeString("pref_routing_mode")?:ERoutingMode.BYPASS_LAN_MAINLAND.value
        if(mode==ERoutingMode.GLOBAL_PROXY.value){//当前为全局模式
            mViewModel.mode_title.set("全局(代理全部流量)")
        }else if(mode==ERoutingMode.BYPASS_LAN_MAINLAND.value){//当前模式为智能路由
            mViewModel.mode_title.set("智能路由(绕行国内地址和局域网)")
        }
        val modeSwitch = mDatabind.modeSwitch
        var mode_now=settingsStorage.decodeString("pref_routing_mode")?: ERoutingMode.BYPASS_LAN_MAINLAND.value
        if (mode_now == ERoutingMode.BYPASS_LAN_MAINLAND.value) {//智能路由
            modeSwitch.isChecked=false
        } else if (mode_now == ERoutingMode.GLOBAL_PROXY.value) {
            modeSwitch.isChecked=true
        }
        // Attached after the initial isChecked assignment, so restoring the stored state neither
        // writes it back nor messages the service. Each toggle stores the mode through
        // CacheUtil.setMode and MmkvManager, then sends code 5 with an empty payload through
        // MessageUtil.
        modeSwitch.setOnCheckedChangeListener { view, isChecked ->
            CacheUtil.setMode(isChecked)
            if (isChecked) {

                mViewModel.mode_title.set("全局(代理全部流量)")
                MmkvManager.onAppConfigChanged("pref_routing_mode", ERoutingMode.GLOBAL_PROXY.value)
            } else {

                mViewModel.mode_title.set("智能路由(绕行国内地址和局域网)")
                MmkvManager.onAppConfigChanged("pref_routing_mode", ERoutingMode.BYPASS_LAN_MAINLAND.value)
            }
            MessageUtil.sendMsg2Service(requireContext(), 5, "")
        }

    }

    /**
     * Unlike initView, a logged-out state here opens the login flow instead of doing nothing.
     */
    override fun lazyLoadData() {
        if(CacheUtil.isLogin()){
            requestmeViewModel.getuserinfo()
        }else{
            jumpByLoginToActivity(
                nav(),
                mActivity,
                LoginActivity::class.java
            ) { }
        }
    }


    override fun createObserver() {

        requestmeViewModel.userResult.observe(viewLifecycleOwner) { resultState ->
            parseState(resultState, { userInfo ->
                // Asked before a logout: the user has gone, so the session is not stored again.
                if (!CacheUtil.isLogin()) return@parseState
                // Only the user part of the cached info is replaced; its other fields are kept and
                // saved back.
                val myuserinfo = CacheUtil.getUserinfo()
                myuserinfo?.user=userInfo
                CacheUtil.setUserInfo(myuserinfo)
                mViewModel?.reTraffic?.value="刷新"
                mViewModel?.username?.value = userInfo.account
                mViewModel?.extime?.value = userInfo.expired_at
                mViewModel?.unusedTraffic?.value = userInfo.unusedTraffic
            }, {
                // Codes 402 and 403 add a button that opens the login fragment; every other code
                // only shows the message.
                when (it.errCode) {
                    402, 403 -> {
                        showMessage(
                            msg = it.errorMsg,
                            confirmLabel = "跳转登陆",
                            confirmClick = {
                                nav().navigateAction(R.id.action_to_loginFragment)
                            }
                        )
                    }
                    else -> {
                        showMessage(
                            msg = it.errorMsg
                        )
                    }

                }
            })
        }

        requestmeViewModel.logoutResult.observe(viewLifecycleOwner) { resultState ->
            // Answered, so the session's token has been sent: drop it. The flag is set again only
            // by a new login since: then the answer is stale, the new session stays and no login
            // screen opens.
            if (CacheUtil.isLogin()) return@observe
            // Runs before parseState, so the stored user info is dropped on both success and error
            // answers.
            CacheUtil.removeUserInfo()

            // The guard above already found the flag false, so success only resets the display and
            // opens the login fragment.
            parseState(resultState, {
                    mViewModel?.username?.value="未登陆"
                    mViewModel?.extime?.value="未登陆"
                    mViewModel?.unusedTraffic?.value = ""
                    CacheUtil.setIsLogin(false)
                    nav().navigateAction(R.id.action_to_loginFragment)
            }, {
                showMessage(msg = it.errorMsg)
            })
        }
        // A true login event re-requests user info; false is ignored.
        eventViewModel.islogin.observe(viewLifecycleOwner) {
            if(it){
                requestmeViewModel.getuserinfo()
            }
        }


    }
    /**
     * Scoped to this fragment by viewModels(), so its results outlive view recreation; the
     * observers use viewLifecycleOwner and stop with the view.
     */
    private val requestmeViewModel: RequestMeViewModel by viewModels()


}
