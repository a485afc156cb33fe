package com.network.naiyou.app.ext

import android.view.View
import android.widget.TextView
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.network.naiyou.R
import com.network.naiyou.app.weight.loadCallBack.EmptyCallback
import com.network.naiyou.app.weight.loadCallBack.ErrorCallback
import com.network.naiyou.app.weight.loadCallBack.LoadingCallback

/**
 * Lays the loading/error/empty states over this view; [callback] runs when the user taps the error
 * or empty state to retry. Starts showing the view's own content.
 */
@JvmName("loadServiceInitOn")
fun View.loadServiceInit(callback: () -> Unit): LoadService<Any> {
    val loadService = LoadSir.getDefault().register<Any>(this) { callback() }
    loadService.showSuccess()
    return loadService
}

/** [View.loadServiceInit] with the view as the argument. */
fun loadServiceInit(view: View, callback: () -> Unit): LoadService<Any> = view.loadServiceInit(callback)

/** Shows the loading state. */
@JvmName("showLoadingOn")
fun LoadService<*>.showLoading() {
    showCallback(LoadingCallback::class.java)
}

/** [LoadService.showLoading] with the service as the argument. */
fun showLoading(loadService: LoadService<*>) = loadService.showLoading()

/** Shows the error state, with [message] in place of its default text when one is given. */
fun LoadService<*>.showError(message: String = "") {
    if (message.isNotEmpty()) {
        setCallBack(ErrorCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.error_text)?.text = message
        }
    }
    showCallback(ErrorCallback::class.java)
}

/** Shows the empty state. */
fun LoadService<*>.showEmpty() {
    showCallback(EmptyCallback::class.java)
}
