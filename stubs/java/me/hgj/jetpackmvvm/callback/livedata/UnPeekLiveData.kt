// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): its event LiveData, which does not replay the
// last value to an observer that registers after it was set (see the kunminx stand-in it extends).
package me.hgj.jetpackmvvm.callback.livedata

open class UnPeekLiveData<T> : com.kunminx.architecture.ui.callback.UnPeekLiveData<T>()
