package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * View model of the kernel settings and kernel debug screens. Their values live in
 * VeloSettings (MMKV) and are read on every render, so it holds no state of its own.
 */
class VeloSettingsViewModel : BaseViewModel()
