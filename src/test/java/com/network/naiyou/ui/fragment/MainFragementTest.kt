/*
 * Opens the full MainActivity on TestBackend and checks two things. The bottom bar must switch the
 * pager between Home and Me. Back must go up from other screens and leave Main only on a second
 * press. settle moves the looper clock 100 ms, so posted work runs between steps. The last test
 * also checks that the activity's broadcast receivers are gone once it is destroyed.
 */
package com.network.naiyou.ui.fragment

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.network.naiyou.R
import com.network.naiyou.TestBackend
import com.network.naiyou.ui.activity.MainActivity
import com.network.naiyou.ui.fragment.me.MeFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainFragementTest {

    @Before
    fun backend() {
        // Only the back end is started here; no test signs in.
        TestBackend.start()
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun open(): ActivityController<MainActivity> {
        // setup runs create, start and resume before the looper is settled.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return main
    }

    /** The text of the latest toast, also when it is shown through a view of its own. */
    private fun toastText(): String? {
        // A plain text toast is read directly; otherwise the first TextView in the toast's own
        // view is searched, depth first.
        ShadowToast.getTextOfLatestToast()?.let { return it }
        fun find(v: View): String? = when (v) {
            is TextView -> v.text.toString()
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        @Suppress("DEPRECATION")
        return ShadowToast.getLatestToast()?.view?.let { find(it) }
    }

    @Test
    fun theBottomBarSwitchesBetweenHomeAndMe() {
        val activity = open().get()
        val pager = activity.findViewById<ViewPager2>(R.id.mainViewpager)
        val bar = activity.findViewById<BottomNavigationView>(R.id.mainBottom)
        // The pager opens on Home, page 0.
        assertEquals(0, pager.currentItem)

        bar.selectedItemId = R.id.user_main
        settle()
        assertEquals(1, pager.currentItem)
        // MainFragement is the nav host's primary fragment, and it holds the tabs as its children.
        val main = activity.supportFragmentManager.findFragmentById(R.id.host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as MainFragement
        assertTrue(main.childFragmentManager.fragments.any { it is MeFragment && it.isResumed })

        bar.selectedItemId = R.id.menu_main
        settle()
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun backGoesUpElsewhereAndExitsOnASecondPressOnMain() {
        val main = open()
        val activity = main.get()
        val nav = Navigation.findNavController(activity, R.id.host_fragment)
        nav.navigate(R.id.action_mainFragement_to_resourceFragment)
        settle()

        // The first back press from the resource screen returns to mainFragement without closing
        // anything.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(R.id.mainFragement, nav.currentDestination?.id)
        assertFalse(activity.isFinishing)

        // On Main, the first back press only shows the exit toast.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals("再按一次退出程序", toastText())
        assertFalse(activity.isFinishing)

        // A second press right after the toast closes the activity, with no settle in between.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        // Once destroyed, it no longer listens to the service's broadcasts.
        main.pause().stop().destroy()
        // Any receiver whose class is nested in MainActivity would still be registered here.
        assertTrue(shadowOf(activity.application).registeredReceivers.none { it.broadcastReceiver.javaClass.enclosingClass == MainActivity::class.java })
    }
}
