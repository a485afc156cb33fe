/*
 * Exercises LoginActivity's login screen against TestBackend, which is started before each test. A
 * good account is stored through CacheUtil and hands off to MainActivity. A wrong password shows
 * the server's text in an alert dialog, empty fields are refused locally, and the forgot-password
 * link opens the user_reset address of the sysconfig. open() builds the activity and lets the main
 * looper run briefly so the screen's bindings are in place before submit() types into its fields
 * and clicks login. shownMessage() reads whichever alert dialog was shown last, or null if there
 * is none.
 */
package com.network.naiyou.ui.fragment.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.network.naiyou.R
import com.network.naiyou.TestBackend
import com.network.naiyou.app.App
import com.network.naiyou.app.network.getApiService
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.ui.activity.LoginActivity
import com.network.naiyou.ui.activity.MainActivity
import com.network.naiyou.waitUntil
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {

    @Before
    fun backend() {
        TestBackend.start()
    }

    /** The login screen as the app opens it, its bindings run. */
    private fun open(): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Idles the main looper for 100 ms so binding work posted during setup runs before any
        // field is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    private fun LoginActivity.submit(email: String, password: String) {
        findViewById<EditText>(R.id.username_edit).setText(email)
        findViewById<EditText>(R.id.passwd_edit).setText(password)
        findViewById<View>(R.id.login_button).performClick()
    }

    private fun shownMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun loginStoresTheSessionAndOpensMain() {
        val activity = open()
        activity.submit(TestBackend.EMAIL, TestBackend.PASSWORD)

        // The request completes off the main thread, so the test polls rather than asserting right
        // after the click.
        waitUntil { CacheUtil.isLogin() }
        val session = CacheUtil.getUserinfo()!!
        assertTrue(session.access_token.isNotEmpty())
        assertEquals(TestBackend.EMAIL, session.user.account)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aBadPasswordShowsTheServersMessage() {
        open().submit(TestBackend.EMAIL, "not-the-password")

        // Polls for the server's exact text; afterwards the cached session must still be empty.
        waitUntil { shownMessage() == "账号或密码错误" }
        assertFalse(CacheUtil.isLogin())
        assertNull(CacheUtil.getUserinfo())
    }

    @Test
    fun emptyFieldsAreRefusedBeforeAnyRequest() {
        val activity = open()
        activity.submit("", "")
        // Checked with no wait, so the refusal must be shown during the click itself, before any
        // network work.
        assertEquals("请填写账号", shownMessage())

        activity.submit(TestBackend.EMAIL, "")
        assertEquals("请填写密码", shownMessage())
        // loginReq caches the account before it sends; nothing was sent
        assertEquals("", CacheUtil.getUserName())
    }

    @Test
    fun forgotPasswordOpensTheResetPageOfTheSysconfig() {
        val activity = open()
        // Fetches the real sysconfig from the backend on the IO dispatcher and publishes it to the
        // app-wide view model, so the link has an address to open when clicked.
        val config = runBlocking(Dispatchers.IO) { getApiService().getconfig("", "") }.data
        App.appViewModelInstance.sysconfig.value = config

        activity.findViewById<View>(R.id.forgot_password).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(config.user_reset, intent.dataString)
        assertTrue(intent.dataString!!.startsWith("https://"))
    }
}
