/*
 * Opens the MMKV store with ID SETTING in multi-process mode, so more than one process can share
 * it.
 */
package com.network.naiyou.ui.fragment.home

import com.tencent.mmkv.MMKV

internal object SettingsStorageInit : () -> MMKV {
	override fun invoke(): MMKV {
		return MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
	}
}
