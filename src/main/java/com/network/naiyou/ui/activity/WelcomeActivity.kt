/*
 * Shows a splash screen that fades in for three seconds and then asks the view model to check for
 * an app update using the installed version name. A newer version opens a dialog with three
 * choices: download in the app, open the browser, or cancel. Otherwise, or if the check fails, the
 * system config is requested with the cached credentials. Once it loads, the config is stored in
 * the shared appViewModel and toMain routes to the main or login screen. shouldCallToMain lets the
 * browser choice resume routing when the user comes back.
 */
package com.network.naiyou.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.lifecycle.Observer
import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.UIData
import com.network.naiyou.app.base.BaseActivity
import com.network.naiyou.app.ext.showMessage
import com.network.naiyou.app.ext.updateShowMessage
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.StatusBarUtil
import com.network.naiyou.app.util.VersionUtil
import com.network.naiyou.databinding.ActivityWelcomeBinding
import com.network.naiyou.viewmodel.request.RequestWelcomeViewModel
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.network.AppException

class WelcomeActivity :BaseActivity<RequestWelcomeViewModel, ActivityWelcomeBinding>(){
    private var alphaAnimation: AlphaAnimation? = null
    var builder: DownloadBuilder? = null
    var shouldCallToMain = false
    override fun initView(savedInstanceState: Bundle?) {
        // When the intent carries the brought-to-front flag, the activity finishes at once, so the
        // animation, update check and routing do not run again over a task that is already
        // running.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        //设置状态栏透明
        StatusBarUtil.setTranslucent(this, 0)
        // The view fades from 30% to full opacity over 3000 ms.
        alphaAnimation = AlphaAnimation(0.3f, 1.0f)
        alphaAnimation!!.duration = 3000
        alphaAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // The update request is made only when a version name is found.
                val versionName: String? = VersionUtil.getVersionName(this@WelcomeActivity)
                if (versionName != null) {
                    mViewModel.getAppUpdate(versionName)
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        mDatabind.welcomeBaseview.startAnimation(alphaAnimation)
    }

    override fun onResume() {
        super.onResume()
        // The flag is set only by the browser-download choice, so returning from the browser
        // continues to the next screen once and then clears it.
        if (shouldCallToMain) {
            toMain()
            shouldCallToMain = false
        }
    }

    override fun createObserver() {
        mViewModel.appupdateResult.observe(
            this,
            Observer { value ->
                parseState(
                    value,
                    { info ->
                        val appversion = info.appversion
                        // A newer server version opens the three-button dialog. Otherwise the flow
                        // goes straight to loading the config; the error branch below does the
                        // same.
                        if (VersionUtil.isNewerThan(appversion, VersionUtil.getVersionName(applicationContext))) {
                            val appdown = info.appdown
                            updateShowMessage(
                                this@WelcomeActivity,
                                info.appmsg, "更新提示", "立即下载",
                                {
                                    // This builds an in-app download of info.appdownload with
                                    // progress, notification and failure dialogs. Cancelling it
                                    // still routes onward through toMain.
                                    builder = AllenVersionChecker
                                        .getInstance()
                                        .downloadOnly(
                                            UIData.create().setTitle("更新提示")
                                                .setContent(info.appmsg)
                                                .setDownloadUrl(info.appdownload)
                                        )
                                    builder?.setDirectDownload(true)
                                    builder?.setShowNotification(true)
                                    builder?.setShowDownloadingDialog(true)
                                    builder?.setShowDownloadFailDialog(true)
                                    builder?.setOnCancelListener {
                                        toMain()
                                    }
                                    builder?.executeMission(this@WelcomeActivity)
                                }, "浏览器下载", {
                                    // Browser download uses info.appdown rather than
                                    // info.appdownload.
                                    val intent = Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(appdown)
                                    )
                                    startActivity(intent)
                                    // Routing is deferred to onResume instead of calling toMain
                                    // here.
                                    shouldCallToMain = true
                                }, "取消", {
                                    toMain()

                                })

                        } else {
                            mViewModel.getSysConfig(CacheUtil.getUserName(), CacheUtil.getPassWord())
                        }
                    },
                    { it ->
                        mViewModel.getSysConfig(CacheUtil.getUserName(), CacheUtil.getPassWord())
                    })

            })

        mViewModel.sysconfigResult.observe(this, Observer {
            // On success the config goes into the shared appViewModel before routing. On error a
            // dialog offers to retry the same getSysConfig call, and no routing happens until it
            // succeeds.
            parseState(it,{ sysconfig->
                appViewModel.sysconfig.value=sysconfig
                toMain()
            },{ error:AppException->
                showMessage(error.errorMsg, positiveButtonText = "重新尝试",
                    positiveAction = {mViewModel.getSysConfig(CacheUtil.getUserName(), CacheUtil.getPassWord())})
            })
        })
    }
    override fun onDestroy() {
        super.onDestroy()

    }
    fun toMain() {
        // CacheUtil.isLogin decides the target: MainActivity when logged in, LoginActivity
        // otherwise.
        if (CacheUtil.isLogin()) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        // The welcome screen is finished so back navigation does not return to it. The fade
        // transition applies to this switch.
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
