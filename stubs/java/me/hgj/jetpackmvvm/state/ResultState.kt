// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): what `request` posts to a LiveData and
// `parseState` reads back.
package me.hgj.jetpackmvvm.state

import me.hgj.jetpackmvvm.network.AppException

sealed class ResultState<out T> {
    /** Posted before a request that asked for a loading dialog. */
    data class Loading(val loadingMessage: String) : ResultState<Nothing>()
    data class Success<out T>(val data: T) : ResultState<T>()
    data class Error(val error: AppException) : ResultState<Nothing>()
}
