/*
 * Tests the register form against TestBackend. The form is a RegFragment nested in LoginActivity's
 * host_fragment and is reached by clicking the login screen's register button. reg() looks views
 * up inside that fragment only, and register() fills the five fields and submits. A successful
 * registration logs in and opens MainActivity, while mismatched password or email pairs are
 * refused locally with a dialog and no request. The form also opens prefilled from the cached
 * account and password.
 */
package com.network.naiyou.ui.fragment.login

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.network.naiyou.R
import com.network.naiyou.TestBackend
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.ui.activity.LoginActivity
import com.network.naiyou.ui.activity.MainActivity
import com.network.naiyou.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RegFragmentTest {

    @Before
    fun backend() {
        TestBackend.start()
    }

    /**
     * Runs 100 ms of main-looper time so posted UI work settles.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** The register screen, reached from the login screen's register button. */
    private fun open(): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        settle()
        // The register screen replaces the login screen on this click, so a second settle follows
        // before its views are looked up.
        activity.findViewById<View>(R.id.regbutton).performClick()
        settle()
        return activity
    }

    /** A view of the register screen (the login screen has fields of the same ids). */
    private fun <T : View> LoginActivity.reg(id: Int): T {
        val host = supportFragmentManager.findFragmentById(R.id.host_fragment)!!
        // single() fails if there is no RegFragment, or more than one, among the host's child
        // fragments.
        return host.childFragmentManager.fragments.single { it is RegFragment }.requireView().findViewById(id)
    }

    private fun LoginActivity.register(name: String, mail: String, mail2: String, pass: String, pass2: String) {
        reg<EditText>(R.id.username).setText(name)
        reg<EditText>(R.id.username_edit).setText(mail)
        reg<EditText>(R.id.sr_username_edit).setText(mail2)
        reg<EditText>(R.id.passwd_edit).setText(pass)
        reg<EditText>(R.id.su_passwd_edit).setText(pass2)
        reg<View>(R.id.login_button).performClick()
    }

    /**
     * nanoTime gives each call its own address, so a rerun against the same backend does not hit
     * an already registered account.
     */
    private fun newEmail() = "reg${System.nanoTime()}@naiyou.example"

    @Test
    fun registerCreatesTheAccountAndLogsIn() {
        val activity = open()
        val email = newEmail()
        activity.register("newcomer", email, email, "secret123", "secret123")

        waitUntil { CacheUtil.isLogin() }
        val user = CacheUtil.getUserinfo()!!.user
        assertEquals(email, user.account)
        // the typed name reaches the server
        assertEquals("newcomer", user.nickname)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun mismatchedEntriesAreRefusedLocally() {
        val activity = open()
        val email = newEmail()
        // The email pair matches and the passwords differ by one character, so only the password
        // check can fire.
        activity.register("", email, email, "secret123", "secret124")
        assertEquals("密码不一致", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // Now the passwords match and only the emails differ.
        activity.register("", email, "other$email", "secret123", "secret123")
        assertEquals("邮箱不一致", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // reg() caches the account before it sends; nothing was sent
        assertEquals("", CacheUtil.getUserName())
        assertFalse(CacheUtil.isLogin())
    }

    @Test
    fun theFormStartsWithTheCachedAccount() {
        // The cache is seeded before the screen opens; the form is expected to show these values
        // as soon as it is built.
        CacheUtil.setUserName(TestBackend.EMAIL)
        CacheUtil.setPassWord(TestBackend.PASSWORD)

        val activity = open()

        assertEquals(TestBackend.EMAIL, activity.reg<EditText>(R.id.username_edit).text.toString())
        assertEquals(TestBackend.PASSWORD, activity.reg<EditText>(R.id.passwd_edit).text.toString())
    }
}
