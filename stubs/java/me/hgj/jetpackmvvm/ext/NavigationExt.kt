// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): AndroidX Navigation helpers.
package me.hgj.jetpackmvvm.ext

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

/** The NavController of the nav host this fragment sits in. */
fun Fragment.nav(): NavController = NavHostFragment.findNavController(this)

/**
 * Follows action [resId] with [bundle] as its arguments. A second tap that arrives after the
 * first one has already navigated finds an action the new destination doesn't know; it is
 * dropped instead of making navigate() throw.
 */
fun NavController.navigateAction(resId: Int, bundle: Bundle? = null) {
    if (currentDestination?.getAction(resId) == null) return
    navigate(resId, bundle)
}
