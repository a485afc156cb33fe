/*
 * Renews the session token when its JWT exp claim is near. renewIfNeeded reads the expiry and
 * checks the renewal window. It throttles attempts through a timestamp in multi-process MMKV and
 * calls the refresh endpoint. Under the CacheUtil lock, it stores the merged session only if the
 * token it started from is still current. The helpers below decode the payload without Android
 * classes.
 */
package com.network.naiyou.app.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.Log
import com.network.naiyou.data.model.bean.User
import com.network.naiyou.data.model.bean.UserInfoBase
import com.tencent.mmkv.MMKV

import java.io.ByteArrayOutputStream

import kotlin.text.Charsets

/**
 * Renews the session token once the expiry read from its exp claim is within
 * [RENEW_BEFORE_MS].
 *
 * At most one attempt is made per [ATTEMPT_INTERVAL_MS], tracked in
 * multi-process storage; a rejection leaves the session as it is.
 */
object TokenRenewal {
    private const val TAG = "TokenRenewal"
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** Renew once the token expires within this window. */
    const val RENEW_BEFORE_MS = 30L * DAY_MS

    /** At most one attempt per day, no matter the outcome. */
    private const val ATTEMPT_INTERVAL_MS = DAY_MS
    private const val KEY_LAST_ATTEMPT = "token_renew_attempt_at"

    /**
     * @return true when a renewed token was stored in the session.
     */
    fun renewIfNeeded(token: String, now: Long = System.currentTimeMillis()): Boolean {
        // An unreadable token, or one without a positive exp, never triggers a request.
        val expiry = expiryMillis(token) ?: return false
        if (!shouldRenew(expiry, now)) return false

        val store = MMKV.mmkvWithID("app", MMKV.MULTI_PROCESS_MODE)
        val last = store.decodeLong(KEY_LAST_ATTEMPT, 0L)
        // Example: an attempt 10 hours ago falls inside 0 until one day, so nothing is sent. A
        // negative gap, as after the clock moves back, lets the attempt through.
        if (now - last in 0 until ATTEMPT_INTERVAL_MS) return false
        // The time is stored before the request, so a failed or rejected call still uses up the
        // day's attempt.
        store.encode(KEY_LAST_ATTEMPT, now)

        val fresh = try {
            val response = apiService.refresh().execute()
            response.errorBody()?.close() // must close the body we never read
            val body = response.body()
            if (!response.isSuccessful || body?.ret != 1 || body.data == null ||
                body.data?.access_token.isNullOrBlank()) {
                Log.w(TAG, "renew rejected (HTTP ${response.code()}, ret=${body?.ret})")
                return false
            }
            body.data!!
        } catch (e: Exception) {
            Log.w(TAG, "renew failed (${e.javaClass.simpleName})")
            return false
        }

        synchronized(CacheUtil) {
            val current = CacheUtil.getUserinfo() ?: return false
            // Only replace the session this renewal was based on.
            if (!CacheUtil.isLogin() || current.access_token != token) return false
            // mergeSession keeps the current user when the response lacks one and carries over the
            // current status fields.
            CacheUtil.setUserInfo(mergeSession(fresh, current))
        }
        Log.d(TAG, "token renewed")
        return true
    }

    /** The renewed session, keeping the current user when it has none and the current status. */
    internal fun mergeSession(fresh: UserInfoBase, current: UserInfoBase): UserInfoBase = fresh.apply {
        // Gson leaves a missing user null despite the non-null type.
        if ((user as User?) == null) user = current.user
        statusRet = current.statusRet
        statusMessage = current.statusMessage
    }

    /** Whether a token expiring at [expiry] is due for renewal at [now]. */
    internal fun shouldRenew(expiry: Long, now: Long): Boolean =
        expiry > now && expiry - now <= RENEW_BEFORE_MS

    /** Expiry in epoch millis from the JWT `exp` claim, or null when unreadable. */
    internal fun expiryMillis(token: String): Long? = try {
        // Only a token with exactly three dot-separated parts is read, and the middle part holds
        // the claims.
        val payload = token.split('.').takeIf { it.size == 3 }?.get(1)
            ?: return null
        val json = String(base64UrlDecode(payload), Charsets.UTF_8)
        val claims = Gson().fromJson(json, JsonObject::class.java)
        val exp = claims?.get("exp")?.takeIf { it.isJsonPrimitive }?.asLong ?: return null
        // exp is in seconds, so it is multiplied by 1000; zero or negative values give null.
        exp.takeIf { it > 0 }?.times(1000)
    } catch (_: Exception) {
        null
    }

    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /** Decodes JWT base64url without padding (no android.util dependency). */
    internal fun base64UrlDecode(input: String): ByteArray {
        val out = ByteArrayOutputStream(input.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (ch in input) {
            if (ch == '=') break
            // '+' and '/' are mapped to their base64url equivalents, so standard base64 input also
            // decodes.
            val v = ALPHABET.indexOf(if (ch == '+') '-' else if (ch == '/') '_' else ch)
            require(v >= 0) { "invalid base64url" }
            buffer = (buffer shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                // Each symbol adds 6 bits to buffer; at 8 or more, the top byte is written and
                // only the leftover bits are kept. For example, two symbols give 12 bits: one byte
                // is written and the 4 leftover bits are dropped.
                out.write((buffer shr bits) and 0xFF)
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        return out.toByteArray()
    }
}
