package com.network.naiyou.app.base

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.network.naiyou.app.App
import com.network.naiyou.app.event.AppViewModel
import com.network.naiyou.app.event.EventViewModel
import com.network.naiyou.app.ext.dismissLoadingExt
import com.network.naiyou.app.ext.showLoadingExt
import me.hgj.jetpackmvvm.base.activity.BaseVmDbActivity
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * The base of the app's activities: the app-wide view models and the loading dialog.
 */
abstract class BaseActivity<VM : BaseViewModel, DB : ViewDataBinding> : BaseVmDbActivity<VM, DB>() {

    /** Account and configuration shared by all screens. */
    val appViewModel: AppViewModel by lazy { App.appViewModelInstance }

    /** App-wide events. */
    val eventViewModel: EventViewModel by lazy { App.eventViewModelInstance }

    abstract override fun initView(savedInstanceState: Bundle?)

    override fun createObserver() {}

    override fun showLoading(message: String) {
        showLoadingExt(this, message)
    }

    override fun dismissLoading() {
        dismissLoadingExt(this)
    }

    override fun onDestroy() {
        dismissLoadingExt(this)
        super.onDestroy()
    }
}
