/*
 * Writes an edited integer to the fragment's store only when it differs from the current value,
 * then re-renders.
 */
package com.network.naiyou.ui.fragment.me

/** 整数输入行：变化才落盘。 */
class IntRowInput(private val value: Int, private val fragment: VeloSettingsFragment, private val key: String) : (String) -> Unit {
    override fun invoke(input: String) {
        // Non-numeric input makes toInt throw NumberFormatException before anything is stored.
        if (input.toInt() != value) {
            fragment.store.encode(key, input.toInt())
            VeloSettingsFragment.dirty = true; fragment.render()
        }
    }
}
