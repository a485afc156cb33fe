// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): `request` runs a back-end call in the view
// model's scope; `parseState` hands its ResultState to a screen's callbacks.
package me.hgj.jetpackmvvm.ext

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.hgj.jetpackmvvm.base.activity.BaseVmDbActivity
import me.hgj.jetpackmvvm.base.fragment.BaseVmDbFragment
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.network.AppException
import me.hgj.jetpackmvvm.network.BaseResponse
import me.hgj.jetpackmvvm.network.ExceptionHandle
import me.hgj.jetpackmvvm.state.ResultState

private const val DEFAULT_LOADING_MESSAGE = "请求网络中..."

/**
 * Runs [block] off the main thread and posts its outcome to [resultState] on the main thread:
 * Success with the payload when the back end accepted the request, Error otherwise. With
 * [isShowDialog], Loading([loadingMessage]) is posted first, so that parseState shows the dialog.
 */
fun <T> BaseViewModel.request(
    block: suspend () -> BaseResponse<T>,
    resultState: MutableLiveData<ResultState<T>>,
    isShowDialog: Boolean = false,
    loadingMessage: String = DEFAULT_LOADING_MESSAGE
): Job = viewModelScope.launch {
    if (isShowDialog) resultState.value = ResultState.Loading(loadingMessage)
    resultState.value = call(block).fold({ ResultState.Success(it) }, { ResultState.Error(it as AppException) })
}

/**
 * Runs [block] off the main thread, then calls [success] with the payload or [error] with the
 * failure, on the main thread.
 */
fun <T> BaseViewModel.request(
    block: suspend () -> BaseResponse<T>,
    success: (T) -> Unit,
    error: (AppException) -> Unit = {}
): Job = viewModelScope.launch {
    call(block).fold(success) { error(it as AppException) }
}

/** The payload, or the failure as an AppException; cancellation is passed on. */
private suspend fun <T> call(block: suspend () -> BaseResponse<T>): Result<T> {
    val response = try {
        withContext(Dispatchers.IO) { block() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        return Result.failure(ExceptionHandle.handleException(e))
    }
    return if (response.isSucces()) {
        Result.success(response.getResponseData())
    } else {
        val msg = response.getResponseMsg()
        Result.failure(AppException(response.getResponseCode(), msg, msg))
    }
}

/**
 * Loading shows the activity's loading dialog; Success and Error dismiss it, then call
 * [onSuccess] or [onError].
 */
fun <T> BaseVmDbActivity<*, *>.parseState(
    resultState: ResultState<T>,
    onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)? = null
) = dispatch(resultState, this::showLoading, this::dismissLoading, onSuccess, onError)

/**
 * Loading shows the fragment's loading dialog; Success and Error dismiss it, then call
 * [onSuccess] or [onError].
 */
fun <T> BaseVmDbFragment<*, *>.parseState(
    resultState: ResultState<T>,
    onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)? = null
) = dispatch(resultState, this::showLoading, this::dismissLoading, onSuccess, onError)

private fun <T> dispatch(
    resultState: ResultState<T>,
    showLoading: (String) -> Unit,
    dismissLoading: () -> Unit,
    onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)?
) {
    when (resultState) {
        is ResultState.Loading -> showLoading(resultState.loadingMessage)
        is ResultState.Success -> {
            dismissLoading()
            onSuccess(resultState.data)
        }
        is ResultState.Error -> {
            dismissLoading()
            onError?.invoke(resultState.error)
        }
    }
}
