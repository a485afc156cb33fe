/*
 * Opens the shared multi-process MMKV settings store once, on first access.
 */
package com.network.naiyou.bg

import com.tencent.mmkv.MMKV

internal val settingsMmkv: MMKV? by lazy {
    MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
}
