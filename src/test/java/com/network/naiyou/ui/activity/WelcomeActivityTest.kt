/*
 * Drives the WelcomeActivity splash against TestBackend. Each test starts logged out, and some
 * edit version.json to offer an update; the seed copy is restored after every test. launch steps
 * the looper past the fade-in and hands back a reader for the next activity started.
 */
package com.network.naiyou.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.network.naiyou.TestBackend
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.waitUntil
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 1: the splash checks for an update, loads the sysconfig and routes to Login or Main. */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    /**
     * The back end is started when the test class is built, so the path to its version file is
     * ready for each test.
     */
    private val version = TestBackend.start().dataDir().resolve("version.json")
    private val seedVersion = Files.readString(version)

    @Before fun freshInstall() = CacheUtil.setIsLogin(false)

    @After fun restoreVersion() { Files.writeString(version, seedVersion) }

    /** Runs the splash until it starts another activity, and returns that intent. */
    private fun launch(): Pair<WelcomeActivity, () -> Intent?> {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // the 3 s fade-in
        // Each call to the returned reader takes the next started intent off the queue, so a
        // second call does not see the same one.
        return activity to { shadowOf(activity).nextStartedActivity }
    }

    @Test
    fun freshInstallGoesToLogin() {
        val (activity, next) = launch()
        var started: Intent? = null
        waitUntil { next()?.also { started = it } != null }
        assertEquals(LoginActivity::class.java.name, started!!.component!!.className)
        // The splash closes itself once it has routed on.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun storedSessionGoesToMain() {
        // A stored login sends the splash to Main instead of Login.
        CacheUtil.setIsLogin(true)
        val (_, next) = launch()
        var started: Intent? = null
        waitUntil { next()?.also { started = it } != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun newerVersionOffersDownloadBrowserAndCancel() {
        // "1.10" is newer than the app's "1.0" even though it sorts below "1.9" as text
        Files.writeString(version, seedVersion.replace("\"1.0.0\"", "\"1.10\""))
        val (_, next) = launch()
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("立即下载", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("浏览器下载", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // Cancelling the update lets the splash carry on, and a fresh install carries on to Login.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick() // 取消
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, next()!!.component!!.className)
    }

    @Test
    fun browserDownloadOpensTheDownloadPage() {
        Files.writeString(version, seedVersion.replace("\"1.0.0\"", "\"2.0\""))
        val (_, next) = launch()
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = next()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://www.naiyou.example/download", view.dataString)
    }
}
