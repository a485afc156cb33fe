/*
 * Ties a cleanup callback to a fragment's view lifecycle, so it runs once when that lifecycle
 * reaches DESTROYED, at onDestroyView.
 */
package com.network.naiyou.app.util

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 防泄漏：把清理动作挂到 Fragment 的视图生命周期上。
 */
object MemoryLeakPreventionUtil {

    /**
     * 视图销毁（onDestroyView）时执行一次 cleanup。须在视图已创建后调用（如 onViewCreated），
     * 每次新建视图都要重新挂。
     */
    fun addAutoCleanup(fragment: Fragment, cleanup: () -> Unit) {
        // viewLifecycleOwner throws while the fragment has no view, which is why this must run
        // after the view is created.
        fragment.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // The observer removes itself first, so the lifecycle drops its reference and
                // cleanup cannot run twice.
                owner.lifecycle.removeObserver(this)
                cleanup()
            }
        })
    }
}
