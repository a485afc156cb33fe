// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): the activity base the app's BaseActivity extends:
// view model from the VM type argument, data binding inflated from layoutId().
package me.hgj.jetpackmvvm.base.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import me.hgj.jetpackmvvm.base.viewModelClassOf
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * onCreate: content view from [layoutId] through DataBindingUtil, [mViewModel] from this
 * activity's ViewModelProvider, then [initView] and [createObserver].
 * The property getters carry JVM names without "get" so that subclasses may declare
 * getMViewModel()/getMDatabind() functions of their own.
 */
abstract class BaseVmDbActivity<VM : BaseViewModel, DB : ViewDataBinding> : AppCompatActivity() {

    @get:JvmName("mViewModel")
    lateinit var mViewModel: VM

    @get:JvmName("mDatabind")
    lateinit var mDatabind: DB

    abstract fun layoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    /** Registers the LiveData observers; runs right after [initView]. */
    open fun createObserver() {}

    abstract fun showLoading(message: String)

    abstract fun dismissLoading()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDatabind = DataBindingUtil.setContentView(this, layoutId())
        mDatabind.lifecycleOwner = this
        mViewModel = ViewModelProvider(this)[viewModelClassOf<VM>(this)]
        initView(savedInstanceState)
        createObserver()
    }
}
