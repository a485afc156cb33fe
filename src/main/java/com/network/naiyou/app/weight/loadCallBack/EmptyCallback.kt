/*
 * Supplies the layout_empty view that LoadSir shows for an empty state.
 */
package com.network.naiyou.app.weight.loadCallBack

import com.kingja.loadsir.callback.Callback
import com.network.naiyou.R

class EmptyCallback : Callback() {
    override fun onCreateView(): Int {
        return R.layout.layout_empty
    }
}
