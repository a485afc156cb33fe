/*
 * Checks that LogFragment shows only log lines tagged LogcatReader.CORE_TAG, narrows them with a
 * filter, holds new lines while paused, clears them, and tails only lines written after its first
 * read. Before each test, Robolectric's ShadowLog is pointed at target/logcat.txt and the
 * naiyou.logcat property names the executable the reader runs. As a result, every Log call lands
 * in that file for the reader to pick up. The controller is kept so the screen can be destroyed
 * after each test.
 */
package com.network.naiyou.ui.fragment.me

import android.util.Log
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.network.naiyou.R
import com.network.naiyou.app.util.LogcatReader
import com.network.naiyou.ui.fragment.ScreenHostActivity
import com.network.naiyou.ui.fragment.hostScreen
import com.network.naiyou.ui.fragment.idleFor
import com.network.naiyou.ui.fragment.idleUntil
import com.network.naiyou.ui.fragment.textsUnder
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** The app's log reaches the screen through the logcat stand-in (stubs/bin/logcat). */
@RunWith(RobolectricTestRunner::class)
class LogFragmentTest {

    private val logFile = File("target/logcat.txt")
    /**
     * Kept so close() can destroy the screen the test opened; it stays null if a test fails before
     * opening it.
     */
    private var controller: ActivityController<ScreenHostActivity>? = null

    @Before
    fun logToTheStandInsFile() {
        System.setProperty("naiyou.logcat", File("stubs/bin/logcat").absolutePath)
        logFile.parentFile.mkdirs()
        // Truncates the file so lines from an earlier test cannot show up in this one.
        logFile.writeText("")
        // Append mode keeps the truncated file as the start, and autoflush makes each Log call
        // reach the file at once.
        ShadowLog.stream = PrintStream(FileOutputStream(logFile, true), true)
    }

    @After
    fun close() {
        controller?.destroy()
        ShadowLog.stream = null
    }

    private fun shown(list: RecyclerView): List<String> = textsUnder(list)

    @Test
    fun filterNarrowsPauseHoldsNewLinesAndClearEmpties() {
        Log.i(LogcatReader.CORE_TAG, "dns ready")
        Log.i(LogcatReader.CORE_TAG, "route added")
        Log.i("Other", "not the core's")
        val activity = hostScreen(LogFragment()).also { controller = it }.get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_log)
        // Lines reach the list asynchronously, so the test idles the looper until they show.
        idleUntil { shown(list).any { "route added" in it } }
        assertTrue(shown(list).none { "not the core's" in it })

        activity.findViewById<EditText>(R.id.et_filter).setText("dns")
        idleUntil { shown(list).isNotEmpty() && shown(list).all { "dns" in it } }

        val pause = activity.findViewById<Button>(R.id.btn_pause)
        pause.performClick()
        Log.i(LogcatReader.CORE_TAG, "dns changed")
        // the tail takes the line at once; the screen holds it while paused
        idleFor(2_000)
        assertFalse(shown(list).any { "dns changed" in it })
        pause.performClick()
        idleUntil { shown(list).any { "dns changed" in it } }

        activity.findViewById<Button>(R.id.btn_clear).performClick()
        idleUntil { list.adapter!!.itemCount == 0 }
        // Clear must also wipe the core's lines from the log file itself, not just empty the list.
        assertTrue(logFile.readLines().none { LogcatReader.CORE_TAG in it })
    }

    @Test
    fun theTailAddsOnlyLinesAfterTheHistory() {
        Log.i(LogcatReader.CORE_TAG, "dns ready")
        val activity = hostScreen(LogFragment()).also { controller = it }.get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_log)
        Log.i(LogcatReader.CORE_TAG, "route added")
        idleUntil { shown(list).any { "route added" in it } }
        // The dns ready line was already in the history before the screen opened; exactly one copy
        // proves the tail did not add it again.
        assertEquals(1, shown(list).count { "dns ready" in it })
    }
}
