/*
 * Boots the app under Robolectric from its launcher intent and follows the activities it starts,
 * at most five, saving each screen under target/start. Each step idles the main looper and saves
 * the screen. It then polls for the next started activity and builds it from that intent. The loop
 * stops when none comes or when the intent leaves the app's package.
 */
package com.network.naiyou

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.network.naiyou.ui.activity.WelcomeActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start command (README): the back-end stand-in on 127.0.0.1, then App and the launcher
 * WelcomeActivity as Android starts them; each screen reached until the app settles is written
 * to target/start/ as a PNG and its visible texts. Run alone: mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        TestBackend.start()
        var activity: Activity = Robolectric.buildActivity(WelcomeActivity::class.java, launcher()).setup().get()
        for (step in 1..5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            save("$step-${activity.javaClass.simpleName}", activity)
            var next: Intent? = null
            // waitUntil throws after 10 seconds of real time; runCatching turns that into next
            // staying null, which ends the loop below.
            runCatching { waitUntil(10_000) { shadowOf(activity).nextStartedActivity?.also { next = it } != null } }
            val intent = next?.takeIf { it.component?.packageName == activity.packageName } ?: break
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        }
    }

    private fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    private fun save(name: String, activity: Activity) {
        val root = activity.window.decorView
        // A view not yet laid out has zero size, and createBitmap rejects a zero width or height,
        // so both are raised to at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "$name.txt").writeText(texts(root).joinToString("\n"))
        println("start: $name -> ${File(out, "$name.png")}")
    }

    private fun texts(view: View): List<String> = when {
        // Depth-first in child order; a view that is not shown drops its whole subtree, and blank
        // texts are left out.
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
