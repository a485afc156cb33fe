package com.network.naiyou

import android.os.Looper
import com.network.naiyou.app.network.getApiService
import com.network.naiyou.app.util.CacheUtil
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.server.StubBackend

/**
 * One back-end stand-in for the whole test JVM: ApiService reads the `naiyou.server` setting
 * once, so every test talks to this server. Accounts are unpaid until [markPaid] edits the
 * stand-in's data, which only test code does.
 */
object TestBackend {
    val server: StubBackend by lazy {
        val dir = Files.createTempDirectory("backend")
        StubBackend.copyData(StubBackend.DEFAULT_DATA, dir)
        StubBackend.start("127.0.0.1", 0, dir).also { System.setProperty("naiyou.server", it.baseUrl()) }
    }

    const val EMAIL = "demo@naiyou.example"
    const val PASSWORD = "demo123456"

    fun start(): StubBackend = server

    /** The stand-in's nodes, which sit on 127.0.0.1:20001, 20002, … in this order. */
    val NODE_NAMES = listOf("香港 01", "日本 01", "新加坡 01", "美国 01", "台湾 01")

    /** Listens on the port of one node that is free here; the listener and the node's name. */
    fun listenOnANode(): Pair<ServerSocket, String> = NODE_NAMES.indices.firstNotNullOf { i ->
        runCatching { ServerSocket(20001 + i, 50, InetAddress.getByName("127.0.0.1")) to NODE_NAMES[i] }.getOrNull()
    }

    /** Gives [email] a plan that runs until 2099 with traffic left. */
    fun markPaid(email: String = EMAIL) = editUser(email) {
        it.addProperty("expired_at", "2099-01-01 00:00:00")
        it.addProperty("transfer_enable", 1L shl 40)
        it.addProperty("u", 0)
        it.addProperty("d", 0)
    }

    /** Disables [email]'s account, as the provider's admin would. */
    fun disable(email: String) = editUser(email) { it.addProperty("enable", 0) }

    /** Lets every session run out, as time would. */
    fun expireSessions() = editRecords("sessions.json", { true }) {
        it.addProperty("exp", System.currentTimeMillis() / 1000 - 60)
    }

    private fun editUser(email: String, change: (com.google.gson.JsonObject) -> Unit) =
        editRecords("users.json", { it.get("email").asString == email }, change)

    /** Changes the records of one of the stand-in's data files that [which] picks. */
    private fun editRecords(file: String, which: (com.google.gson.JsonObject) -> Boolean, change: (com.google.gson.JsonObject) -> Unit) {
        val data: Path = server.dataDir().resolve(file)
        val gson = com.google.gson.GsonBuilder().setPrettyPrinting().create()
        val root = gson.fromJson(Files.readString(data), com.google.gson.JsonArray::class.java)
        root.map { it.asJsonObject }.filter(which).forEach(change)
        Files.writeString(data, gson.toJson(root))
    }

    /** Logs [email] in as the login screen stores it. */
    fun signIn(email: String = EMAIL) {
        start()
        CacheUtil.setUserName(email)
        CacheUtil.setPassWord(PASSWORD)
        CacheUtil.setUserInfo(runBlocking { getApiService().login(email, PASSWORD) }.data)
        CacheUtil.setIsLogin(true)
    }

    /** Registers a fresh account, marks it paid and signs it in; its email. */
    fun signInPaid(): String {
        start()
        val email = "paid${System.nanoTime()}@naiyou.example"
        runBlocking { getApiService().reg("paid", email, PASSWORD) }
        markPaid(email)
        signIn(email)
        return email
    }
}

/** Runs the main looper until [done] holds, for up to [timeoutMs] of real time. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
