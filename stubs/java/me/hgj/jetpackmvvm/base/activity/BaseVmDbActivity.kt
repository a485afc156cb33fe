// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): the activity base the app's BaseActivity extends:
// view model from the VM type argument, data binding inflated from layoutId().
package me.hgj.jetpackmvvm.base.activity

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import me.hgj.jetpackmvvm.base.typeArgumentOf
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

    /**
     * The layout to bind. An activity that doesn't name one is bound through the static
     * inflate(LayoutInflater) of its DB type argument.
     */
    open fun layoutId(): Int = 0

    abstract fun initView(savedInstanceState: Bundle?)

    /** Registers the LiveData observers; runs right after [initView]. */
    open fun createObserver() {}

    abstract fun showLoading(message: String)

    abstract fun dismissLoading()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = layoutId()
        mDatabind = if (layout != 0) {
            DataBindingUtil.setContentView(this, layout)
        } else {
            @Suppress("UNCHECKED_CAST")
            (typeArgumentOf<DB>(this, ViewDataBinding::class.java)
                .getMethod("inflate", LayoutInflater::class.java)
                .invoke(null, layoutInflater) as DB)
                .also { setContentView(it.root) }
        }
        mDatabind.lifecycleOwner = this
        mViewModel = ViewModelProvider(this)[typeArgumentOf<VM>(this, BaseViewModel::class.java)]
        initView(savedInstanceState)
        createObserver()
    }
}
