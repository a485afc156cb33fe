/*
 * Turns every Retrofit response body into the requested type with a Gson reader in lenient mode.
 * Gson failures are converted into AppException, so callers see one error type.
 */
package com.network.naiyou.app.network

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import me.hgj.jetpackmvvm.network.AppException
import me.hgj.jetpackmvvm.network.ExceptionHandle
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.io.InputStreamReader
import java.lang.reflect.Type

class LenientGsonConverterFactory(private val gson: Gson) : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // Never returns null, so it answers for every response type and Retrofit consults no later
        // factory for response bodies.
        return LenientGsonConverter<Any>(gson, type)
    }


    private class LenientGsonConverter<T>(private val gson: Gson, private val type: Type) :
        Converter<ResponseBody, T> {

        override fun convert(body: ResponseBody): T {
            val jsonReader = JsonReader(InputStreamReader(body.byteStream()))
            // Lenient mode lets Gson accept JSON that strict parsing rejects, such as unquoted
            // names or single-quoted strings.
            jsonReader.isLenient = true
            try {
                return gson.fromJson(jsonReader, type)
            } catch (e: JsonSyntaxException) {
                throw AppException(
                    ExceptionHandle.PARSE_ERROR,
                    "解析失败错误:网络链接失败请检查本地网络或者使用备用软件",
                    e.message,
                    e
                )
            } catch (e: IllegalStateException) {
                // Reported as NETWORK_ERROR rather than PARSE_ERROR, though the user-facing
                // message is identical.
                throw AppException(
                    ExceptionHandle.NETWORK_ERROR,
                    "解析失败错误:网络链接失败请检查本地网络或者使用备用软件",
                    e.message,
                    e
                )
            } finally {
                // Closing in finally releases the connection whether parsing succeeded or threw.
                body.close()
            }
        }


    }
}
