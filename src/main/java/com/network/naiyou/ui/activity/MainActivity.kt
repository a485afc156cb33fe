/*
 * Hosts the navigation container and acts as the StartCallbacks receiver for VPNManager, turning
 * start, stop, reload and test requests into service starts, stops or messages. initView wires
 * back handling and the callback, registers a receiver for the app's own broadcast, asks the
 * service for state with message 1, applies the app colour and copies geo files in the background.
 * Status arrives through mMsgReceiver as integer keys that update mainViewModel.isRunning,
 * VPNStatusManager, testResult or eventViewModel. isRunning decides whether Start stops or starts
 * the service. onDestroy removes the callbacks and unregisters the receiver, pairing the setup
 * done in initView.
 */
package com.network.naiyou.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.blankj.utilcode.util.ToastUtils
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseActivity
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.ServerDelayMillis
import com.network.naiyou.app.util.StartCallbacks
import com.network.naiyou.app.util.StatusBarUtil
import com.network.naiyou.app.util.TrafficData
import com.network.naiyou.app.util.Utils
import com.network.naiyou.app.util.VPNManager
import com.network.naiyou.app.util.VPNStatusManager
import com.network.naiyou.bg.V2RayServiceManager
import com.network.naiyou.databinding.ActivityMainBinding
import com.network.naiyou.viewmodel.state.MainViewModel
import com.tencent.mmkv.MMKV
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class MainActivity : BaseActivity<MainViewModel, ActivityMainBinding>(), StartCallbacks {

    companion object {
        private const val VPN_REQUEST_CODE = 1001

        private const val REQUEST_CONNECT = 1
        private const val TAG = "NaiyouMainActivity"
        
        // 静态变量用于存储状态变化监听器
        var stateListener: ((Int) -> Unit)? = null

    }

    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast, because the current time minus 0 exceeds 2000.
     */
    var exitTime: Long = 0

    private val REQUEST_VPN_PERMISSION = 123

    /**
     * The isRunning and testResult held here are written by mMsgReceiver and read by Start and
     * restartV2Ray.
     */
    private var mainViewModel: MainViewModel = MainViewModel()

    /**
     * MMKV 存储
     */
    private val mainStorage by lazy {
        // Multi-process mode lets this activity read values such as SELECTED_SERVER that another
        // process may have written to the same store.
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    }
    private val settingsStorage by lazy {
        // Holds pref_mode, which Start reads to choose between the VPN path and the direct start
        // path.
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
    }

    /**
     * Registered as a property so it exists before the activity starts, as
     * registerForActivityResult requires; only RESULT_OK starts V2Ray, so a declined consent
     * dialog leaves the service stopped.
     */
    private val requestVpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            startV2Ray()
        }
    }
    override fun layoutId() = R.layout.activity_main

    override fun initView(savedInstanceState: Bundle?) {
        // 注册返回键回调
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Away from mainFragement back navigates up; on it two presses within 2000 ms
                // exit. Example: a press at 10000 toasts and stores 10000, a press at 11500 (gap
                // 1500) finishes, a press at 12500 instead (gap 2500) toasts again.
                val navController = Navigation.findNavController(this@MainActivity, R.id.host_fragment)
                if (navController.currentDestination != null && navController.currentDestination?.id != R.id.mainFragement) {
                    navController.navigateUp()
                } else {
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        ToastUtils.showShort("再按一次退出程序")
                        exitTime = System.currentTimeMillis()
                    } else {
                        finish()
                    }
                }
            }
        })

        // 注册代理状态接口
        VPNManager.get().setStartCallbacks(this)


        // Must run after the lazy mainViewModel property exists; the receiver object is already
        // built because property initialisers run at construction, before initView.
        startListenBroadcast(this)

        // 初始化VPN前初始化数据
        mainViewModel.initGlobalData()
        // Applies the colour only if appColor already holds a value; later changes are handled by
        // the observer registered in createObserver.
        appViewModel.appColor.value?.let { color ->
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
            StatusBarUtil.setColor(this, color, 0)
        }
        // 复制geo文件
        copyAssets()
    }

    // 监听颜色变化，并且改变ActionBar和状态栏颜色
    override fun createObserver() {
        // Repeats the ActionBar and status bar colouring from initView for every later appColor
        // change while this activity is observing.
        appViewModel.appColor.observe(this, Observer<Int> { color ->
            supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
            StatusBarUtil.setColor(this, color, 0)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with setStartCallbacks in initView so VPNManager stops calling this destroyed
        // activity.
        VPNManager.get().deleteCallbacks()
        // Balances startListenBroadcast(this) from initView.
        unregisterReceiver(mMsgReceiver)

    }

    override fun onStart() {
        super.onStart()

    }

    /**
     * Attempts to copy metadata files from assets to the user asset directory
     *
     * This copies the geosite.dat and geoip.dat files from the assets folder of the apk
     * when they are not already present
     */
    private fun copyAssets() {
        // The folder is resolved on the calling thread; the copy runs on IO in lifecycleScope, so
        // it is cancelled if the activity is destroyed.
        val extFolder = Utils.userAssetPath(this)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val geo = arrayOf("geosite.dat", "geoip.dat")
                // Only geosite.dat and geoip.dat that are not already in the folder are copied, so
                // existing files are never overwritten; any exception stops the remaining copies
                // and is only logged.
                assets.list("")
                    ?.filter { geo.contains(it) }
                    ?.filter { !File(extFolder, it).exists() }
                    ?.forEach {
                        val target = File(extFolder, it)
                        assets.open(it).use { input ->
                            FileOutputStream(target).use { output ->
                                input.copyTo(output)
                            }
                        }
                        Log.i("com.work.naiyou", "Copied from apk assets folder to ${target.absolutePath}")
                    }
            } catch (e: Exception) {
                Log.e("com.work.naiyou", "asset copy failed", e)
            }
        }
    }
        /**
         * 注册服务端发过来的广播。
         */
        fun startListenBroadcast(context: Context) {
            // isRunning is reset to false until the service reports otherwise; the receiver is
            // registered before message 1 is sent so a reply on this action finds it registered,
            // and RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
            mainViewModel.isRunning.value = false
            ContextCompat.registerReceiver(
                context,
                mMsgReceiver,
                IntentFilter("com.work.naiyou.action.activity"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            MessageUtil.sendMsg2Service(context, 1, "")
        }




    /**
     * 服务端发过来的广播。
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra gives 0 and a null intent gives null; neither matches a branch, so
            // such broadcasts are ignored.
            val key = intent?.getIntExtra("key", 0)
            Log.d("com.work.naiyou", "MainActivity.mMsgReceiver: received key=$key")
            // Keys 11 and 31 mark the service running; 12, 32 and 41 mark it stopped; each also
            // passes its own code and text to VPNStatusManager, while 6, 61, 71 and 8 carry test
            // and traffic data.
            when (key) {
                // 已启动
                11 -> {
                    Log.d("com.work.naiyou", "V2Ray state: RUNNING")
                    mainViewModel.isRunning.value = true
                    VPNStatusManager.get().setStatus(4,"", "连接完成")
                }
                // 未启动
                12 -> {
                    Log.d("com.work.naiyou", "V2Ray state: NOT_RUNNING")
                    mainViewModel.isRunning.value = false
                    VPNStatusManager.get().setStatus(0, "","未连接")
                }
                // 启动成功
                31 -> {
                    Log.d("com.work.naiyou", "V2Ray state: START_SUCCESS")
                    mainViewModel.isRunning.value = true

                    VPNStatusManager.get().setStatus(1,"", "连接完成")
                }
                // 启动失败
                32 -> {
                    Log.d("com.work.naiyou", "V2Ray state: START_FAILURE")
                    mainViewModel.isRunning.value = false
                    VPNStatusManager.get().setStatus(0, "","链接失败")

                }
                // 停止成功
                41 -> {
                    Log.d("com.work.naiyou", "V2Ray state: STOP_SUCCESS")
                    mainViewModel.isRunning.value = false
                    VPNStatusManager.get().setStatus(0, "","停止成功")
                }
                // 测速
                6 -> {
                    Log.d("com.work.naiyou", "V2Ray: MEASURE_DELAY")
                    VPNStatusManager.get().setStatus(2, "","开始测速")
                }
                // 测速结果
                61 -> {
                    Log.d("com.work.naiyou", "V2Ray: MEASURE_DELAY_SUCCESS")
                    try {
                        // The unchecked cast lets the Pair go into testResult as-is whatever type
                        // it declares; anything other than a Pair is logged and dropped.
                        val content = intent?.getSerializableExtra("content")
                        if (content is Pair<*, *>) {
                            @Suppress("UNCHECKED_CAST")
                            (mainViewModel.testResult as MutableLiveData<Any?>).value = content
                        } else {
                            Log.w("com.work.naiyou", "MEASURE_DELAY_SUCCESS: content is not a Pair")
                        }
                    } catch (e: Exception) {
                        Log.e("com.work.naiyou", "Error processing delay result", e)
                    }
                }

                71 -> {
                    Log.d("com.work.naiyou", "V2Ray: MEASURE_CONFIG_SUCCESS")
                    try {
                        // first must be a String and second any Number, else the
                        // ClassCastException is caught and logged; e.g. Pair("a", 120) becomes
                        // ServerDelayMillis("a", 120L).
                        val content = intent?.getSerializableExtra("content") as? Pair<*, *>
                        if (content != null) {
                            eventViewModel.updateListAction.value =
                                ServerDelayMillis(content.first as String, (content.second as Number).toLong())
                        } else {
                            Log.w("com.work.naiyou", "MEASURE_CONFIG_SUCCESS: content is not a Pair")
                        }
                    } catch (e: Exception) {
                        Log.e("com.work.naiyou", "Error processing config success result", e)
                    }
                }

                8 -> {
                    Log.d("com.work.naiyou", "V2Ray: TRAFFIC_UPDATED")
                    try {
                        // A missing or non-TrafficData extra becomes null through the safe cast
                        // and is only logged; otherwise all five fields go to VPNStatusManager.
                        val data = intent?.getSerializableExtra("content") as? TrafficData
                        if (data != null) {
                            Log.d("com.work.naiyou", "Received traffic data: txRate=${data.txRate}, rxRate=${data.rxRate}")
                            VPNStatusManager.get().trafficUpdated(data.profileId, data.txRate, data.rxRate, data.txTotal, data.rxTotal)
                        } else {
                            Log.w("com.work.naiyou", "Traffic data is null")
                        }
                    } catch (e: Exception) {
                        Log.e("com.work.naiyou", "Error processing traffic data", e)
                    }
                }
            }
        }
    }

    /**
     * 开启v2
     */
    private fun startV2Ray() {
        // With no saved server (null or empty) the start is skipped silently, with no status
        // update or message.
        if (mainStorage.decodeString("SELECTED_SERVER").isNullOrEmpty()
        ) {

            return
        }
        V2RayServiceManager.startV2Ray(this)
    }

    /**
     * 重启v2
     */

    private fun restartV2Ray() {
        // Stops only when marked running, then starts after 500 ms on the main thread, giving the
        // stop time to take effect before startV2Ray runs.
        if (mainViewModel.isRunning.value == true) {
            Utils.stopVService(this)
        }
        Observable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                startV2Ray()
            }
    }

        /**
         * Acts as a toggle. In VPN mode (the default when pref_mode is unset) VpnService.prepare
         * returns null if consent already exists, else a consent Intent whose result reaches
         * requestVpnPermission; other modes start without VPN consent.
         */
        override fun Start() {
        if (mainViewModel.isRunning.value == true) {
            Utils.stopVService(this)
        } else {
            val vpnType = settingsStorage.decodeString("pref_mode") ?: "VPN"
            if (vpnType == "VPN") {

                val intent = VpnService.prepare(this)

                if (intent == null) {
                    startV2Ray()
                } else {

                        requestVpnPermission.launch(intent)
                }

            } else {
                startV2Ray()
            }
        }
    }
    /**
     * Stops unconditionally, whatever isRunning holds, unlike Start, which only stops when
     * running.
     */
    override fun Stop() {
        // 停止VPN连接
        Utils.stopVService(this)
    }


    /**
     * Goes through restartV2Ray, so the stop happens only when isRunning is true, while the
     * delayed start always runs.
     */
    override fun Reload() {
        // 重新加载（停止后重新启动）
        restartV2Ray()
    }
    override fun Test(){

        // Sends message code 6 with an empty payload; any test progress or results come back as
        // broadcasts keyed 6, 61 and 71 to mMsgReceiver.
        MessageUtil.sendMsg2Service(this, 6, "")
    }

}
