/*
 * Imports pasted profile text from a dialog: it reads the front choices and current profiles,
 * parses off the main thread, then saves the combined list. Feedback goes to the input's error or
 * a toast, and the dialog closes only after a successful save.
 */
package com.network.naiyou.ui.fragment.me

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.network.naiyou.app.extension.toast
import com.network.naiyou.bg.kernel.velo.LocalProxyImport
import com.network.naiyou.bg.kernel.velo.LocalProxyProfiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 解析导入内容并入库（名称重复/格式错计入 skipped 提示），解析在后台线程进行。
suspend fun importQuickProfiles(
    fragment: VeloSettingsFragment,
    dialog: AlertDialog,
    submit: Button,
    input: EditText,
    source: String,
) {
    val choices = fragment.frontChoices()
    val existing = LocalProxyProfiles.all()
    val result = withContext(Dispatchers.Default) { LocalProxyImport.parse(source, existing, choices) }
    // If the dialog was dismissed during parsing, nothing is re-enabled or saved.
    if (!dialog.isShowing) return
    submit.isEnabled = true
    if (result.added.isEmpty()) {
        input.error = "没有可导入的节点，已跳过 ${result.skipped} 项。请检查名称重复、协议和格式。"
        return
    }
    // Existing profiles come first, so imported ones are appended after them.
    if (fragment.saveProfiles(existing + result.added)) {
        dialog.dismiss()
        fragment.requireContext().toast("已导入 ${result.added.size} 个节点，跳过 ${result.skipped} 项")
    } else input.error = "保存失败，请重试"
}
