/*
 * Runs ordered checks on a profile draft (unique name, front among the choices, not the API front,
 * no cycle) and returns the first failing message. Otherwise it upserts the draft by id and saves
 * through the fragment.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.LocalProfile
import com.network.naiyou.bg.kernel.velo.LocalProxyProfiles

/** 为当前编辑草稿校验名称唯一、前置合法、禁循环；通过则合并进列表并落盘。 */
class ProfileDraftValidator(
    private val choices: Map<String, String>,
    private val fragment: VeloSettingsFragment,
) : (LocalProfile) -> String? {
    override fun invoke(draft: LocalProfile): String? {
        val list = LocalProxyProfiles.all().toMutableList()
        // The same-id entry is excluded, so re-saving a profile under its own name passes.
        if (list.any { it.id != draft.id && it.name == draft.name }) return "名称已存在"
        val front = draft.front
        if (front != null && front !in choices) return "请重新选择前置代理"
        // 被 API 用作前置的节点自身不能再设置前置
        if (front != null && draft.id == LocalProxyProfiles.apiFront) return "请先在列表页取消此节点作为节点的前置代理"
        return if (LocalProxyProfiles.localCycle(draft, list)) "前置代理不能循环引用" else {
            val i = list.indexOfFirst { it.id == draft.id }
            // A draft whose id is absent gives i = -1 and is appended, while a known id is
            // replaced in place, keeping list order.
            if (i < 0) list.add(draft) else list[i] = draft
            if (fragment.saveProfiles(list)) null else "保存失败"
        }
    }
}
