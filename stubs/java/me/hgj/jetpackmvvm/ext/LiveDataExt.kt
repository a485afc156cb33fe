package me.hgj.jetpackmvvm.ext

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.kunminx.architecture.ui.callback.UnPeekLiveData

/**
 * @description UnPeek LiveData 链式调用式观察数据变化消息
 * @param owner 页面 -- Activity
 * @param observer 观察者 -- Observer<T>
 */
fun <T> UnPeekLiveData<T>.observeInActivity(owner: LifecycleOwner, observer: Observer<T>) {
    observe(owner, observer)
}


/**
 * @description 同上，区分使用在Activity 和 Fragment 中使用  因为 Fragment 的 UI 有自己的生命周期，而它自己的生命周期，又不同于视图的生命周期.
 * @param fragment 页面 -- Fragment
 * @param observer 观察者 -- Observer<T>
 */
fun <T> UnPeekLiveData<T>.observeInFragment(fragment: Fragment, observer: Observer<T>) {
    // Bound to the view's lifecycle, not the fragment's, so the observer is dropped when the view
    // is destroyed and recreated views get no duplicate observers. Call only while a view exists.
    observe(fragment.viewLifecycleOwner, observer)
}
