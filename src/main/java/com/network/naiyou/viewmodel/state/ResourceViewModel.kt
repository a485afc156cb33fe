/*
 * Holds display text for the resource screen as observable strings, each with a starting value.
 */
package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.databind.StringObservableField

class ResourceViewModel : BaseViewModel() {
    var geositeInfo = StringObservableField("geosite-cn.srs")
    var geoipInfo = StringObservableField("geoip-cn.srs")
    /**
     * Starts as the Chinese text for "not yet updated"; status starts empty.
     */
    var lastUpdate = StringObservableField("尚未更新")
    var status = StringObservableField("")
}
