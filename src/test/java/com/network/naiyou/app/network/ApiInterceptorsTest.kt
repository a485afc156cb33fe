/*
 * Checks two outcomes of the API client's interceptors against local servers. In one, a 401
 * reaches the caller when the session cannot be renewed; in the other, a 5xx answer is passed
 * through when every server gives one.
 */
package com.network.naiyou.app.network

import com.network.naiyou.TestBackend
import com.network.naiyou.app.util.CacheUtil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** The interceptors of the API client: token renewal (401) and the switch between servers. */
@RunWith(RobolectricTestRunner::class)
class ApiInterceptorsTest {

    @Test
    fun anExpiredSessionThatCannotLogInAgainGivesTheCallerThe401() {
        TestBackend.signIn()
        // The session runs out and the cached password no longer logs in (refreshByUser: 401).
        TestBackend.expireSessions()
        CacheUtil.setPassWord("changed-elsewhere")

        // The call must fail with the 401 itself, with its error body intact, and must leave the
        // app logged out.
        val refused = assertThrows(HttpException::class.java) { runBlocking { getApiService().getuserinfo() } }
        assertEquals(401, refused.code())
        assert(refused.response()!!.errorBody()!!.string().contains("登录已过期"))
        assertEquals(false, CacheUtil.isLogin())
    }

    @Test
    fun whenEveryServerAnswers5xxTheCallerGetsTheLastAnswer() {
        // Port 0 picks a free port; every path answers 503 with the same fixed body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = "维护中".toByteArray()
            ex.sendResponseHeaders(503, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            // The same URL is both the base and the only entry in the server list, so there is no
            // other server to switch to and the 503 with its body must reach the caller.
            val client = OkHttpClient.Builder().addInterceptor(ServerSwitchInterceptor(url, listOf(url))).build()
            client.newCall(Request.Builder().url("$url/api/client/v3/ping").build()).execute().use {
                assertEquals(503, it.code)
                assertEquals("维护中", it.body!!.string())
            }
        } finally {
            server.stop(0)
        }
    }
}
