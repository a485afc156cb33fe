// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): the one error type requests report.
package me.hgj.jetpackmvvm.network

/**
 * [errCode] is the back end's code for a refused request, the HTTP status for an HTTP error, or
 * one of the [ExceptionHandle] codes; [errorMsg] is meant for the user, [errorLog] for the log.
 */
class AppException(
    val errCode: Int,
    error: String?,
    val errorLog: String? = error,
    val throwable: Throwable? = null
) : Exception(error, throwable) {

    val errorMsg: String = error ?: ""
}
