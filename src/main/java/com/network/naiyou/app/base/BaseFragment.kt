package com.network.naiyou.app.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.databinding.ViewDataBinding
import com.network.naiyou.app.App
import com.network.naiyou.app.event.AppViewModel
import com.network.naiyou.app.event.EventViewModel
import com.network.naiyou.app.ext.dismissLoadingExt
import com.network.naiyou.app.ext.hideSoftKeyboard
import com.network.naiyou.app.ext.showLoadingExt
import me.hgj.jetpackmvvm.base.fragment.BaseVmDbFragment
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * The base of the app's fragments: the app-wide view models, the loading dialog, the toolbar as
 * the action bar, and the getters Java-style callers use.
 */
abstract class BaseFragment<VM : BaseViewModel, DB : ViewDataBinding> : BaseVmDbFragment<VM, DB>() {

    /** Account and configuration shared by all screens. */
    val appViewModel: AppViewModel by lazy { App.appViewModelInstance }

    /** App-wide events. */
    val eventViewModel: EventViewModel by lazy { App.eventViewModelInstance }

    abstract override fun layoutId(): Int

    abstract override fun initView(savedInstanceState: Bundle?)

    override fun createObserver() {}

    override fun lazyLoadData() {}

    fun getMDatabind(): DB = mDatabind

    fun getMViewModel(): VM = mViewModel

    fun getMActivity(): AppCompatActivity = mActivity

    /** Makes [toolbar] (the screen's include_toolbar, which has its own title view) the action bar. */
    fun setFragmentActionBar(toolbar: Toolbar) {
        mActivity.setSupportActionBar(toolbar)
        mActivity.supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun showLoading(message: String) {
        showLoadingExt(mActivity, message)
    }

    override fun dismissLoading() {
        dismissLoadingExt(mActivity)
    }

    override fun onPause() {
        super.onPause()
        hideSoftKeyboard(activity)
    }
}
