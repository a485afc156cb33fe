/*
 * Holds url and showTitle as plain mutable strings, initially empty.
 */
package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class WebViewModel : BaseViewModel() {
    var url = ""
    var showTitle = ""
}
