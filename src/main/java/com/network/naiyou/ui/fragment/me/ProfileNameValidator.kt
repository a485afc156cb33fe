/*
 * Rejects a name that another profile already uses, comparing ids so the edited profile may keep
 * its own name. Otherwise it returns error() of a copy carrying the new name.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.LocalProfile

internal class ProfileNameValidator(
    private val profiles: List<LocalProfile>,
    private val profile: LocalProfile,
) : (String) -> String? {
    override fun invoke(name: String): String? {
        if (profiles.any { it.id != profile.id && it.name == name }) return "名称已存在"
        return profile.copy(name = name).error()
    }
}
