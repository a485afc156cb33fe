// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): turns whatever a request threw into an AppException.
package me.hgj.jetpackmvvm.network

import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import org.json.JSONException
import retrofit2.HttpException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParseException
import javax.net.ssl.SSLException

object ExceptionHandle {

    const val UNKNOWN = 1000
    const val PARSE_ERROR = 1001
    const val NETWORK_ERROR = 1002
    const val TIMEOUT_ERROR = 1003
    const val SSL_ERROR = 1004

    fun handleException(e: Throwable?): AppException = when (e) {
        null -> AppException(UNKNOWN, "请求失败，请稍后再试")
        is AppException -> e
        // errorLog keeps Retrofit's "HTTP <code> <reason>" text, which callers look for.
        is HttpException -> AppException(e.code(), "网络连接错误，请稍后重试", e.message, e)
        is JsonParseException, is JSONException, is ParseException, is MalformedJsonException ->
            AppException(PARSE_ERROR, "数据解析错误", e.message, e)
        is SSLException -> AppException(SSL_ERROR, "证书出错，请稍后再试", e.message, e)
        is SocketTimeoutException -> AppException(TIMEOUT_ERROR, "网络连接超时，请稍后重试", e.message, e)
        is ConnectException, is UnknownHostException ->
            AppException(NETWORK_ERROR, "网络连接失败，请检查网络", e.message, e)
        is InterruptedIOException -> AppException(TIMEOUT_ERROR, "网络连接超时，请稍后重试", e.message, e)
        else -> AppException(UNKNOWN, "请求失败，请稍后再试", e.message ?: e.toString(), e)
    }
}
