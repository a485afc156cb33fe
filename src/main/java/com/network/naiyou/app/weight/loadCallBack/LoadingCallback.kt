/*
 * Supplies the layout_loading view to LoadSir and logs each time it is built; returning true from
 * onReloadEvent consumes taps on the loading view.
 */
package com.network.naiyou.app.weight.loadCallBack

import android.content.Context
import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.kingja.loadsir.callback.Callback
import com.network.naiyou.R

class LoadingCallback : Callback() {
    override fun onCreateView(): Int {
        LogUtils.d("loading")
        return R.layout.layout_loading
    }

    override fun onReloadEvent(context: Context?, view: View?): Boolean {
        return true
    }


}
