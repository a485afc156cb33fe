/*
 * Supplies the default MMKV instance and serves as the lazy initializer for the proxy-share
 * settings store.
 */
package com.network.naiyou.ui.fragment.home

import com.tencent.mmkv.MMKV

object ProxyShareSettingsStorage : () -> MMKV {
    override fun invoke() = MMKV.defaultMMKV()
}
