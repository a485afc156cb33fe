/*
 * Builds a new list in which only the profile with the matching id gets the new name and the
 * others stay as they are. It saves that whole list through the fragment and shows a toast when
 * saveProfiles returns false.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.app.extension.toast
import com.network.naiyou.bg.kernel.velo.LocalProfile

private class ProfileRenamer(
    private val fragment: VeloSettingsFragment,
    private val profiles: List<LocalProfile>,
    private val profile: LocalProfile,
) : (String) -> Unit {
    override fun invoke(name: String) {
        val next = profiles.map { if (it.id == profile.id) it.copy(name = name) else it }
        if (!fragment.saveProfiles(next)) fragment.requireContext().toast("保存失败")
    }
}
