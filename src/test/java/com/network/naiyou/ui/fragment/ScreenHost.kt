package com.network.naiyou.ui.fragment

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.network.naiyou.R
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A plain activity with the app theme, for screens that the tests open on their own. */
class ScreenHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }
}

/** Opens [fragment] (with [args]) full screen in a resumed [ScreenHostActivity]. */
fun hostScreen(fragment: Fragment, args: Bundle? = null): ActivityController<ScreenHostActivity> {
    val controller = Robolectric.buildActivity(ScreenHostActivity::class.java).setup()
    fragment.arguments = args
    controller.get().supportFragmentManager.beginTransaction()
        .add(android.R.id.content, fragment).commitNow()
    return controller
}

/**
 * Runs the main looper, moving its clock on 50 ms at a time (the screens post delayed work and
 * data binding waits for the next frame), until [done] holds, for up to [timeoutMs] of real time.
 */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** [view] and every view under it. */
fun viewsUnder(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viewsUnder(g.getChildAt(it)) } } ?: emptyList())

/** The texts of every TextView under [view] (buttons, edit fields and list rows included). */
fun textsUnder(view: View): List<String> = viewsUnder(view).filterIsInstance<TextView>().map { it.text.toString() }

/** Runs the main looper as in [idleUntil] for [ms] of real time. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    idleUntil(ms + 1_000) { System.currentTimeMillis() >= end }
}
