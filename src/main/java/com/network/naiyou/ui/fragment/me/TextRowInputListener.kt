/*
 * Confirm callback for one editable text row, holding the value shown when the row was built.
 */
package com.network.naiyou.ui.fragment.me

/** 文本行确认回调——值有变化时写 KV、标记 dirty 并重新渲染。 */
internal class TextRowInputListener(
    private val value: String,
    private val fragment: VeloSettingsFragment,
    private val key: String,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Identical input skips the store write, the dirty flag and the re-render.
        if (input != value) {
            fragment.store.encode(key, input)
            // The flag lives at class level, so every settings fragment instance sees it.
            VeloSettingsFragment.dirty = true
            fragment.render()
        }
    }
}
