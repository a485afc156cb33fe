package com.network.naiyou.bg.kernel.velo

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.ClosedChannelException
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Client of the Velo core's control socket (a unix-domain stream socket).
 *
 * The wire format is newline-delimited JSON, one object a line:
 * request `{"id":N,"method":"…","params":{…}}`, reply `{"id":N,"result":{…}}` or
 * `{"id":N,"error":{"message":"…"}}`, pushed event `{"event":"traffic","data":{…}}`.
 * One reader thread matches replies to waiting [call]s by id and hands events to `onEvent`.
 * An error reply is thrown as an IOException whose message is "ctl <method>: <error json>".
 */
class VeloCtlClient private constructor(
    private val ch: SocketChannel,
    private val onClosed: () -> Unit,
    private val onEvent: (event: String, data: JSONObject) -> Unit,
) {
    private val ids = AtomicLong()
    private val pending = ConcurrentHashMap<Long, LinkedBlockingQueue<JSONObject>>()
    private val writeLock = Any()
    @Volatile private var closed = false
    private val reader = Thread({ readLoop() }, "velo-ctl").apply { isDaemon = true }

    /**
     * Sends one request and waits up to [timeoutMs] for its reply; returns the result object
     * (empty when the result is not an object).
     */
    @Throws(IOException::class, InterruptedException::class)
    fun call(method: String, params: JSONObject? = null, timeoutMs: Long = CALL_TIMEOUT_MS): JSONObject {
        if (closed) throw IOException("ctl $method: {\"message\":\"closed\"}")
        val id = ids.incrementAndGet()
        val box = LinkedBlockingQueue<JSONObject>(1)
        pending[id] = box
        try {
            val req = JSONObject().put("id", id).put("method", method)
            if (params != null) req.put("params", params)
            val bytes = ByteBuffer.wrap((req.toString() + "\n").toByteArray(Charsets.UTF_8))
            synchronized(writeLock) { while (bytes.hasRemaining()) ch.write(bytes) }
            val reply = box.poll(timeoutMs, TimeUnit.MILLISECONDS)
                ?: throw IOException("ctl $method: {\"message\":\"timeout\"}")
            reply.optJSONObject("error")?.let { throw IOException("ctl $method: $it") }
            return reply.optJSONObject("result") ?: JSONObject()
        } catch (e: ClosedChannelException) {
            throw IOException("ctl $method: {\"message\":\"closed\"}", e)
        } finally {
            pending.remove(id)
        }
    }

    /** Closes the socket; waiting calls fail, and onClosed is not called. */
    fun close() {
        closed = true
        try { ch.close() } catch (_: IOException) {}
        failPending()
    }

    private fun readLoop() {
        val buf = ByteBuffer.allocate(64 * 1024)
        val line = ByteArrayOutputStream()
        try {
            while (true) {
                buf.clear()
                if (ch.read(buf) < 0) break
                buf.flip()
                while (buf.hasRemaining()) {
                    val b = buf.get()
                    if (b != '\n'.code.toByte()) { line.write(b.toInt()); continue }
                    val text = line.toString(Charsets.UTF_8.name())
                    line.reset()
                    if (text.isNotBlank()) dispatch(text)
                }
            }
        } catch (_: AsynchronousCloseException) {
        } catch (e: IOException) {
            if (!closed) Log.w(TAG, "control socket read failed: $e")
        }
        val unexpected = !closed
        closed = true
        try { ch.close() } catch (_: IOException) {}
        failPending()
        if (unexpected) onClosed()
    }

    private fun dispatch(text: String) {
        val msg = try { JSONObject(text) } catch (e: Exception) {
            Log.w(TAG, "bad control message: $text"); return
        }
        val event = msg.optString("event")
        if (event.isNotEmpty()) {
            try { onEvent(event, msg.optJSONObject("data") ?: JSONObject()) } catch (e: Exception) {
                Log.w(TAG, "event $event handler failed", e)
            }
            return
        }
        pending[msg.optLong("id", -1)]?.offer(msg)
    }

    /** Wakes every waiting call with a "closed" error. */
    private fun failPending() {
        pending.values.forEach { it.offer(JSONObject().put("error", JSONObject().put("message", "closed"))) }
    }

    companion object {
        private const val TAG = "VeloCtlClient"
        private const val CALL_TIMEOUT_MS = 10_000L
        /** sun_path holds 108 bytes; longer paths are reached through a short symlink. */
        private const val MAX_SOCKET_PATH = 100

        /**
         * Connects to the socket at [path], retrying until [timeoutMs] passes (the core may
         * create it a moment after start returns). [onClosed] runs when the core closes the
         * connection; [onEvent] gets every pushed event on the reader thread.
         */
        @Throws(IOException::class, InterruptedException::class)
        fun connect(
            path: String,
            timeoutMs: Long,
            onClosed: () -> Unit,
            onEvent: (event: String, data: JSONObject) -> Unit,
        ): VeloCtlClient {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                try {
                    return VeloCtlClient(open(path), onClosed, onEvent).also { it.reader.start() }
                } catch (e: IOException) {
                    if (System.currentTimeMillis() >= deadline) throw IOException("ctl connect $path: $e", e)
                    Thread.sleep(50)
                }
            }
        }

        private fun open(path: String): SocketChannel {
            val ch = SocketChannel.open(StandardProtocolFamily.UNIX)
            try {
                if (path.toByteArray().size <= MAX_SOCKET_PATH) {
                    ch.connect(UnixDomainSocketAddress.of(path))
                } else {
                    // connect() follows the link; it is removed as soon as the connection stands.
                    val dir = Path.of(System.getProperty("java.io.tmpdir") ?: "/tmp")
                    val link = dir.resolve("velo-${System.nanoTime()}.sock")
                    Files.createSymbolicLink(link, Path.of(path))
                    try { ch.connect(UnixDomainSocketAddress.of(link)) } finally { Files.deleteIfExists(link) }
                }
                return ch
            } catch (e: Exception) {
                ch.close()
                throw e
            }
        }
    }
}
