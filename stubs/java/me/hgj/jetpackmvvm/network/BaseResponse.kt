// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): the envelope every back-end answer comes in;
// the app's ApiResponse says how its fields map onto these four members.
package me.hgj.jetpackmvvm.network

abstract class BaseResponse<out T> {

    /** True when the back end accepted the request and getResponseData() holds the payload. */
    abstract fun isSucces(): Boolean

    abstract fun getResponseCode(): Int

    abstract fun getResponseData(): T

    abstract fun getResponseMsg(): String
}
