// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): the fragment base the app's BaseFragment extends:
// view model from the VM type argument, data binding inflated from layoutId(), lazy load on the
// first resume of each view.
package me.hgj.jetpackmvvm.base.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import me.hgj.jetpackmvvm.base.typeArgumentOf
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * onCreateView inflates [layoutId] through DataBindingUtil into [mDatabind] (bound to the view's
 * lifecycle); onViewCreated takes [mViewModel] from this fragment's ViewModelProvider, then runs
 * [initView] and [createObserver]; the first onResume after each new view runs [lazyLoadData].
 * The property getters carry JVM names without "get" so that subclasses may declare
 * getMViewModel()/getMDatabind()/getMActivity() functions of their own.
 */
abstract class BaseVmDbFragment<VM : BaseViewModel, DB : ViewDataBinding> : Fragment() {

    @get:JvmName("mViewModel")
    lateinit var mViewModel: VM

    @get:JvmName("mDatabind")
    lateinit var mDatabind: DB

    /** The host activity, set when the fragment is attached. */
    @get:JvmName("mActivity")
    lateinit var mActivity: AppCompatActivity

    private var lazyLoadPending = true

    abstract fun layoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    /** Registers the LiveData observers; runs right after [initView]. */
    open fun createObserver() {}

    /** Loads the screen's data on the first onResume after the view was created. */
    open fun lazyLoadData() {}

    abstract fun showLoading(message: String)

    abstract fun dismissLoading()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mDatabind = DataBindingUtil.inflate(inflater, layoutId(), container, false)
        return mDatabind.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mDatabind.lifecycleOwner = viewLifecycleOwner
        mViewModel = ViewModelProvider(this)[typeArgumentOf<VM>(this, BaseViewModel::class.java)]
        lazyLoadPending = true
        initView(savedInstanceState)
        createObserver()
    }

    override fun onResume() {
        super.onResume()
        if (lazyLoadPending) {
            lazyLoadPending = false
            lazyLoadData()
        }
    }
}
