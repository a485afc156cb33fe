/*
 * Holds text for data binding as observable string fields, each seeded with a placeholder until
 * other code assigns a value.
 */
package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.databind.StringObservableField

class HomeViewModel : BaseViewModel() {
    var connect_status=StringObservableField("当前未连接")
    var mode_title=StringObservableField("智能模式")
    var traffic_info=StringObservableField("流量信息")
    /**
     * Speeds and totals start at zero with their byte units.
     */
    var upload_speed=StringObservableField("0 B/s")
    var download_speed=StringObservableField("0 B/s")
    var total_upload=StringObservableField("0 B")
    var total_download=StringObservableField("0 B")
    var app_version=StringObservableField("版本号")
}
