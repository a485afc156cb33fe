package com.network.naiyou.viewmodel.request

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/** 分应用代理：占位。 */
class PerAppProxyViewModel : BaseViewModel()
