/*
 * Shows the device's network-capable apps in a list where the user picks which ones go into the
 * per-app proxy set, with two switches: one turns per-app proxying on, the other turns on bypass
 * mode. initView loads the app list off the main thread, sorts it and builds the adapter, whose
 * blacklist holds the working selection. The switches write to the settings store at once, but the
 * selection is only written in onPause. Snapshots of the switches and the set taken in initView
 * serve as a baseline, and onPause compares against it to show a restart notice once per change.
 * Search, select-all and list import each act on the adapter currently attached, which after a
 * search holds only the matching apps.
 */
package com.network.naiyou.ui.fragment.home

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.hideSoftKeyboard
import com.network.naiyou.app.ext.initClose
import com.network.naiyou.app.ext.showLoadingExt
import com.network.naiyou.app.ext.dismissLoadingExt
import com.network.naiyou.app.ext.showMessage
import com.network.naiyou.app.util.AppInfo
import com.network.naiyou.app.util.AppManagerUtil
import com.network.naiyou.app.util.Utils
import com.network.naiyou.databinding.FragmentPerappBinding
import com.network.naiyou.ui.adapter.PerAppProxyAdapter
import com.network.naiyou.viewmodel.request.PerAppProxyViewModel
import com.network.naiyou.viewmodel.state.RequestPerViewModel
import com.tencent.mmkv.MMKV
import java.text.Collator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.hgj.jetpackmvvm.ext.nav
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PerAppProxyFragment : BaseFragment<PerAppProxyViewModel, FragmentPerappBinding>() {
   
    /**
     * Replaced by initView and by every search, so it matches the list on screen; its blacklist is
     * the selection that onPause saves.
     */
    private var adapter: PerAppProxyAdapter? = null
    /**
     * Full sorted list from the loader, which searches filter from; until loading finishes it is
     * null, and a search made before then shows an empty list.
     */
    private var appsAll: List<AppInfo>? = null

    
    private val requestPerViewModel: RequestPerViewModel by viewModels()
    /**
     * Multi-process mode lets other processes that open the same ID read these keys.
     */
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    
    // 设置变化标志
    private var hasSettingsChanged = false
    /**
     * Switch values when the screen opened or when the last notice was shown; the switch listeners
     * compare against them.
     */
    private var initialPerAppProxy = false
    private var initialBypassApps = false
    private var initialProxySet: Set<String>? = null

    override fun layoutId() = R.layout.fragment_perapp

    override fun initView(savedInstanceState: Bundle?) {
        // Needed for onCreateOptionsMenu to be called, which adds the search and selection menu.
        setHasOptionsMenu(true)
        val toolbar = mDatabind.root.findViewById<Toolbar>(R.id.toolbar)
        val tv_title = mDatabind.root.findViewById<TextView>(R.id.tv_title)
        mActivity.setSupportActionBar(toolbar)
        tv_title.setText("应用代理")
        toolbar.initClose("") {
            hideSoftKeyboard(activity)
            nav().navigateUp()
        }

        val divider = DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL)
        mDatabind.recyclerView.addItemDecoration(divider)

        initialPerAppProxy = settingsStorage.getBoolean("pref_per_app_proxy", false)
        initialBypassApps = settingsStorage.getBoolean("pref_bypass_apps", false)
        // A snapshot taken before any edits, for onPause to compare against. Nothing saved yet
        // counts as the empty set, which the VPN treats the same.
        initialProxySet = settingsStorage.getStringSet("pref_per_app_proxy_set", null)?.toSet() ?: emptySet()

        // Read again for the sort and the adapter; null when no set was ever saved, which picks
        // the alphabetical sort below.
        var proxyApps = settingsStorage.getStringSet("pref_per_app_proxy_set", null)

        AppManagerUtil.rxLoadNetworkAppList(mActivity)
                .subscribeOn(Schedulers.io())
                .map { apps ->
                    proxyApps?.let { proxy ->
                        apps.forEach {
                            // Marks each app 1 when its package is in the saved set and 0
                            // otherwise; the sort uses this mark.
                            it.isSelected = if (proxy.contains(it.packageName)) 1 else 0
                        }
                        // Selected apps come first; sortedWith is stable, so each group keeps the
                        // loader's order. For example, marks [0,1,0,1] become [1,1,0,0].
                        return@map apps.sortedWith(Comparator { p1, p2 ->
                            when {
                                p1.isSelected > p2.isSelected -> -1
                                p1.isSelected == p2.isSelected -> 0
                                else -> 1
                            }
                        })
                    } ?: apps.sortedWith(object : Comparator<AppInfo> {
                        // Locale-aware name order, used only when no set has ever been saved.
                        val collator = Collator.getInstance()
                        override fun compare(o1: AppInfo, o2: AppInfo): Int {
                            return collator.compare(o1.appName, o2.appName)
                        }
                    })
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ apps ->
                    try {
                        // The view may be gone by the time the result arrives; the catch below
                        // logs the error instead of crashing.
                        if (mDatabind != null) {
                            appsAll = apps
                            // The adapter receives the saved set as its starting selection.
                            this@PerAppProxyFragment.adapter = PerAppProxyAdapter(apps, proxyApps)
                            mDatabind.recyclerView.adapter = this@PerAppProxyFragment.adapter
                            mDatabind.pbWaiting.visibility = android.view.View.GONE
                        }
                    } catch (e: Exception) {
                        Log.e("PerAppProxyFragment", "Error updating UI", e)
                    }
                }, { error ->
                    Log.e("PerAppProxyFragment", "Error loading app list", error)
                    // The spinner is hidden on failure too, which leaves an empty list and no
                    // adapter.
                    try {
                        if (mDatabind != null) {
                            mDatabind.pbWaiting.visibility = android.view.View.GONE
                        }
                    } catch (e: Exception) {
                        Log.e("PerAppProxyFragment", "Error hiding progress bar", e)
                    }
                })

        // The listeners are attached before the switches are set from storage, so that
        // programmatic set may fire them. It fires with the stored value, which equals the
        // baseline, so it raises no flag.
        mDatabind.switchPerAppProxy.setOnCheckedChangeListener { _, isChecked ->
            settingsStorage.edit().putBoolean("pref_per_app_proxy", isChecked).apply()
            // 检查设置是否变化
            if (isChecked != initialPerAppProxy) {
                // Once true, the flag stays true until the next pause shows the notice, even if the
                // switch is turned back to its initial state.
                hasSettingsChanged = true
            }
        }
        mDatabind.switchPerAppProxy.isChecked = settingsStorage.getBoolean("pref_per_app_proxy", false)
        
        // 绕过所有应用开关监听器
        mDatabind.switchBypassApps.setOnCheckedChangeListener { _, isChecked ->
            settingsStorage.edit().putBoolean("pref_bypass_apps", isChecked).apply()
            // 检查设置是否变化
            if (isChecked != initialBypassApps) {
                hasSettingsChanged = true
            }
        }
        mDatabind.switchBypassApps.isChecked = settingsStorage.getBoolean("pref_bypass_apps", false)


    }

    /**
     * The selection is saved here rather than on each tap, so list changes are stored whenever the
     * screen is left or covered.
     */
    override fun onPause() {
        super.onPause()
        // 检查黑名单是否变化
        adapter?.let { adapter ->
            val currentBlacklist = adapter.blacklist.toSet()
            // An unsaved set compares as empty, so leaving it empty is no change.
            if (currentBlacklist != initialProxySet) {
                hasSettingsChanged = true
            }
            // Saved even when nothing changed; skipped entirely if the list never loaded, because
            // then there is no adapter.
            settingsStorage.edit().putStringSet("pref_per_app_proxy_set", adapter.blacklist).apply()
        }
        
        // 只在设置真正变化时提示重启VPN
        if (hasSettingsChanged) {
            showRestartVpnDialog()
            // The notice is shown once per change: what was just saved is the baseline from now on.
            hasSettingsChanged = false
            // Falls back to the old baseline when no adapter exists, because nothing was saved in
            // that case.
            initialProxySet = adapter?.blacklist?.toSet() ?: initialProxySet
            initialPerAppProxy = mDatabind.switchPerAppProxy.isChecked
            initialBypassApps = mDatabind.switchBypassApps.isChecked
        }
    }
    
    private fun showRestartVpnDialog() {
        try {
            // 仅在Fragment仍处于活动状态时显示对话框
            if (isAdded && !isDetached && !isRemoving) {
                showMessage(
                    "应用代理设置已更改，需要重启VPN后生效", "提示",
                    "我知道了",
                    {}
                )
            }
        } catch (e: Exception) {
            Log.e("PerAppProxyFragment", "Error showing restart dialog", e)
        }
    }
    
    private fun restartVpnService() {
        Log.d("PerAppProxyFragment", "restartVpnService called but auto-restart disabled")
    }

    /**
     * Fetches the package list on the IO dispatcher, then applies it on the main thread with force
     * on; an empty result falls back to the bundled asset in the overload below.
     */
    private fun selectProxyApp() {
        showLoadingExt(mActivity, "正在下载")
        lifecycleScope.launch(Dispatchers.IO) {
            val url = "https://packagelists.example/proxy.txt"
            val content = Utils.getUrlContent(url,5000)
            launch(Dispatchers.Main) {
                Log.d("selectProxyApp",content)
                selectProxyApp(content, true)
                dismissLoadingExt(mActivity)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_bypass_list, menu)
        val searchItem = menu.findItem(R.id.search_view)
        if (searchItem != null) {
            val searchView = searchItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Every keystroke rebuilds the list through filterProxyApp; returning false leaves
                // the SearchView's default handling in place.
                override fun onQueryTextChange(newText: String): Boolean {
                    filterProxyApp(newText)
                    return false
                }
            })
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.select_all -> {
                adapter?.let {
                    // Works as a toggle: if every shown package is already selected, all shown
                    // ones are cleared, otherwise all shown ones are added. Apps hidden by a
                    // search keep their state. An empty list counts as all selected, so nothing
                    // happens.
                    if (it.blacklist.containsAll(it.apps.map { apps -> apps.packageName })) {
                        it.apps.forEach {
                            it.packageName.let {
                                adapter!!.blacklist.remove(it)
                            }
                        }
                    } else {
                        it.apps.forEach {
                            it.packageName.let {
                                adapter!!.blacklist.add(it)
                            }
                        }
                    }
                    it.notifyDataSetChanged()
                }
            }
            R.id.select_proxy_app -> selectProxyApp()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces the selection with the shown apps named in the list text, or with the apps not
     * named in bypass mode. Returns false and leaves the selection untouched when both the given
     * text and the asset are empty. Exceptions are caught and also give false, for example when
     * the list has not loaded and adapter is null.
     */
    fun selectProxyApp(content: String, force: Boolean): Boolean {
        return try {
            var proxyAppString = content
            if (TextUtils.isEmpty(proxyAppString)) {
                proxyAppString = Utils.readTextFromAssets(mActivity, "proxy_packagename.txt")
            }
            if (TextUtils.isEmpty(proxyAppString)) {
                return false
            }
            // The whole selection is cleared, including apps hidden by a search, but only the
            // shown apps can be added back.
            adapter!!.blacklist.clear()
            // Bypass mode selects the apps the list does not match. For example, with a list
            // naming only com.a and shown apps com.a and com.b, only com.b ends up selected.
            if (mDatabind.switchBypassApps.isChecked()) {
                adapter?.let {
                    it.apps.forEach {
                        it.packageName.let { pkgName ->
                            Log.d("switch_bypass_apps",pkgName)
                            if (!inProxyApps(proxyAppString, pkgName, force)) {
                                adapter!!.blacklist.add(pkgName)
                                println(pkgName)
                            }
                        }
                    }
                    it.notifyDataSetChanged()
                }
            } else {
                adapter?.let {
                    it.apps.forEach {
                        it.packageName.let { pkgName ->
                            Log.d("ANG_PACKAGE",pkgName)
                            if (inProxyApps(proxyAppString, pkgName, force)) {
                                adapter!!.blacklist.add(pkgName)
                                println(pkgName)
                            }
                        }
                    }
                    it.notifyDataSetChanged()
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Matching is a plain substring search over the whole text. With force on,
     * com.google.android.webview never matches, and any other package starting with com.google
     * always matches. For example, com.google.android.gms matches even when it is absent from the
     * text.
     */
    private fun inProxyApps(proxyApps: String, packageName: String, force : Boolean): Boolean {
        if(force){
            if(packageName== "com.google.android.webview"){
                return false
            }
            if(packageName.startsWith("com.google")){
                return true
            }
        }
        if (proxyApps.indexOf(packageName) < 0) {
            return false
        }
        return true
    }

    /**
     * Matches case-insensitively on app name or package, and an empty query restores every app.
     * Each call builds a new adapter and hands it the previous adapter's blacklist.
     */
    private fun filterProxyApp(content: String): Boolean {
        val appsFilter = ArrayList<AppInfo>()
        val content = content.uppercase()
        if (content.isNotEmpty()) {
            appsAll?.let {
                for (app in it) {
                    if (!(app.appName.uppercase().indexOf(content) >= 0 ||
                            app.packageName.uppercase().indexOf(content) >= 0)) {
                        continue
                    }
                    appsFilter.add(app)
                }
            }
        } else {
            appsAll?.let {
                for (app in it) {
                    appsFilter.add(app)
                }
            }
        }
        // Null before the list has loaded; in that case the new adapter is given no blacklist.
        val blacklist = adapter?.blacklist;
        adapter = PerAppProxyAdapter(appsFilter, blacklist)
        mDatabind.recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
        return true
    }
}
