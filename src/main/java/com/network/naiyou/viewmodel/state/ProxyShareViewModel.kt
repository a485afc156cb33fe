package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.databind.StringObservableField

/**
 * 代理共享页的两行文字，由 ProxyShareFragment.refresh() 写入、布局绑定显示。
 */
class ProxyShareViewModel : BaseViewModel() {
    /** 局域网地址，每行一个「ip:端口」；没有局域网地址时是一句提示。 */
    var address = StringObservableField()

    /** 共享状态：已关闭 / 无局域网地址 / 本机未连接 / 共享中。 */
    var status = StringObservableField()
}
