/*
 * Builds a copy name from the profile name: n = 1 gives name plus " 副本", while n = 3 gives " 副本
 * 3".
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.LocalProfile

private class CopyNameFormatter(private val profile: LocalProfile) : (Int) -> String {
    override fun invoke(n: Int): String = profile.name + (if (n == 1) " 副本" else " 副本 $n")
}
