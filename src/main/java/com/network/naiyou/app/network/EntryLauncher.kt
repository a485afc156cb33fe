/*
 * Asks the server for the logged-in user's entry URL for a destination key and reduces the outcome
 * to a Result. fetch checks the cached login state first, calls the entry API, maps HTTP and other
 * errors to Fail messages, and accepts only an https URL with a host.
 */
package com.network.naiyou.app.network

import android.net.Uri
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.Log
import com.network.naiyou.data.model.bean.ApiResponse
import com.network.naiyou.data.model.bean.RenewalEntry
import java.util.concurrent.CancellationException
import retrofit2.HttpException

// Resolves the entry URL for a web page.
object EntryLauncher {
    private const val TAG = "EntryLauncher"

    const val TO_TICKETS = "tickets"
    const val TO_PROFILE = "profile"
    const val TO_SERVICES = "services"
    const val TO_AFF = "aff"

    sealed class Result {
        data class Ok(val uri: Uri) : Result()
        data class Fail(
            val message: String,
            val needLogin: Boolean = false,
            // set when the server rejects the request for a reason other than login
            val unsupported: Boolean = false
        ) : Result()
    }

    suspend fun fetch(to: String): Result {
        if (!CacheUtil.isLogin()) return Result.Fail("请先登录", needLogin = true)
        val resp: ApiResponse<RenewalEntry> = try {
            getApiService().entry(to)
        } catch (ce: CancellationException) {
            // Rethrown ahead of the generic Exception catch so that cancelling the calling
            // coroutine is not turned into a Fail.
            throw ce
        } catch (e: HttpException) {
            // A 401 asks for a fresh login; any other HTTP code gets a retry message.
            return if (e.code() == 401) Result.Fail("登录已失效，请重新登录", needLogin = true)
            else Result.Fail("暂时无法打开页面，请重试")
        } catch (e: Exception) {
            // logs the exception class only
            Log.w(TAG, "entry($to) failed: ${e.javaClass.simpleName}")
            return Result.Fail("暂时无法打开页面，请重试")
        }
        // When ret is not 1, a message containing 登录 sets needLogin and any other message sets
        // unsupported. A blank message falls back to the default text with unsupported set.
        if (resp.ret != 1) {
            val msg = resp.msg.orEmpty()
            val needLogin = msg.contains("登录")
            return Result.Fail(
                msg.ifBlank { "暂时无法打开页面" },
                needLogin = needLogin,
                unsupported = !needLogin
            )
        }
        val raw = resp.data?.url
        val uri = raw?.let { Uri.parse(it) }
        // Turns away a missing url, a non-https scheme such as http, and a URI with no host.
        return if (uri == null || uri.scheme != "https" || uri.host.isNullOrBlank()) {
            Result.Fail("暂时无法打开页面")
        } else {
            Result.Ok(uri)
        }
    }
}
