/*
 * Runs a GeeTest captcha in a full-screen transparent dialog and reports a single outcome to a
 * Callback. onCreate builds a WebView, starts a load timer and loads an inline HTML page that
 * pulls in gt.js and calls initGeetest. The page's script talks back through Bridge, whose methods
 * post to the main handler and then go through finish. finish lets only the first outcome through,
 * cancels the timer, runs the callback and then dismisses. dismiss tears down the WebView.
 */
package com.network.naiyou.ui.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * 极验（GeeTest）验证组件弹窗。
 *
 * 弹窗内用一个透明 WebView 加载官方 gt.js（success=true → offline=false），
 * 验证结果经 JavascriptInterface 桥回传，全部以 finish{} 出入口收口，保证回调只触发一次。
 */
class GeetestDialog private constructor(
    context: Context,
    private val params: Params,
    private val callback: Callback,
) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {

    /**
     * At most one of these runs per dialog, always on the main thread through finish; a dismiss
     * that bypasses finish fires none of them.
     */
    interface Callback {
        /** 极验验证通过 */
        fun onSuccess(result: Result)

        /** 用户主动关闭弹窗 */
        fun onCancel()

        /** 加载失败 / 校验失败 / 超时 */
        fun onError(message: String)
    }

    /** 极验初始化参数 */
    data class Params(
        val gt: String,
        val challenge: String,
        /** 为 false 时以 offline=true 初始化 */
        val success: Boolean,
        /** 作为 new_captcha 传给 initGeetest */
        val newCaptcha: Boolean,
    )

    /** 验证通过后回传的 geetest_* 字段 */
    data class Result(
        val challenge: String,
        val validate: String,
        val seccode: String,
    ) {
        /**
         * The keys are the same ones Bridge.onSuccess reads from the JSON that the page sends.
         */
        fun asMap(): Map<String, String> = mapOf(
            "geetest_challenge" to challenge,
            "geetest_validate" to validate,
            "geetest_seccode" to seccode,
        )
    }

    /**
     * Cleared in dismiss so a second dismiss skips destroying the WebView again.
     */
    private var webView: WebView? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only read and written on the main thread, because every bridge call is posted to main first,
     * so it needs no locking.
     */
    private var finished = false

    /**
     * Fires if the page never calls onReady, covering both the gt.js download and initGeetest.
     */
    private val loadTimeout = Runnable {
        finish { callback.onError("验证组件加载超时，请检查网络后重试") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true)
        // Back press or an outside touch cancels the dialog, which ends up in onCancel unless
        // another outcome already came first.
        setOnCancelListener { finish { callback.onCancel() } }

        val web = WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.TRANSPARENT)
            @Suppress("SetJavaScriptEnabled")
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            addJavascriptInterface(Bridge(), "NaiyouGeetest")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    // 仅允许白名单域名及其子域名，其余跳转一律拦截
                    val host = request.url.host.orEmpty()
                    // Returning true blocks the navigation. For example, "api.geetest.com" ends
                    // with ".geetest.com" and loads, while "xgeetest.com" matches neither test and
                    // is blocked. An empty host is blocked as well.
                    return ALLOWED_HOSTS.none { host == it || host.endsWith(".$it") }
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // 只处理主文档或 gt.js 的加载错误，其余子资源错误忽略
                    val url = request.url.toString()
                    // A failed sub-resource such as an image leaves the captcha running; only the
                    // page itself or gt.js ends it.
                    if (request.isForMainFrame || url.contains("gt.js")) {
                        finish { callback.onError("验证组件加载失败：${error.description}") }
                    }
                }
            }
        }
        webView = web
        setContentView(web)

        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setDimAmount(0f)
        }

        // Posted before loading so the countdown covers the whole load.
        main.postDelayed(loadTimeout, LOAD_TIMEOUT_MS)
        // The base URL gives the inline page an https origin on the GeeTest static host instead of
        // a blank one.
        web.loadDataWithBaseURL(BASE_URL, buildHtml(), "text/html", "utf-8", null)
    }

    /**
     * Removing the timer here stops a late timeout from reaching finish after the WebView is
     * destroyed, even when dismiss is called from outside.
     */
    override fun dismiss() {
        main.removeCallbacks(loadTimeout)
        webView?.run {
            removeJavascriptInterface("NaiyouGeetest")
            stopLoading()
            destroy()
        }
        webView = null
        super.dismiss()
    }

    /**
     * If onClose and onError both arrive, only the first queued one reaches the callback. The
     * action runs before dismiss, so the callback still sees the dialog showing. isShowing avoids
     * a second dismiss when the dialog is already closing through cancel.
     */
    private fun finish(action: () -> Unit) {
        if (finished) return
        finished = true
        main.removeCallbacks(loadTimeout)
        action()
        if (isShowing) dismiss()
    }

    private fun buildHtml(): String {
        // JSONObject escapes every value, so its toString can be dropped straight into the script
        // below as a JS object literal.
        val initConfig = JSONObject()
            .put("gt", params.gt)
            .put("challenge", params.challenge)
            // success 为 false 时以离线模式（offline=true）初始化
            .put("offline", !params.success)
            .put("new_captcha", params.newCaptcha)
            .put("product", "bind")
            .put("lang", "zh-cn")
            .put("https", true)
        // The page calls verify as soon as the captcha is ready, so the challenge opens without a
        // trigger button. If gt.js failed to define initGeetest, the page reports an error at once
        // instead of waiting for the timeout.
        return """
            <!DOCTYPE html>
            <html><head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
            <style>html,body{margin:0;padding:0;background:transparent;}</style>
            </head><body>
            <script src="https://static.geetest.com/static/tools/gt.js"></script>
            <script>
            (function () {
              var bridge = window.NaiyouGeetest;
              if (typeof initGeetest !== 'function') { bridge.onError('验证组件加载失败'); return; }
              initGeetest($initConfig, function (captcha) {
                captcha.onReady(function () { bridge.onReady(); captcha.verify(); });
                captcha.onSuccess(function () {
                  var r = captcha.getValidate();
                  if (!r) { bridge.onError('验证结果为空，请重试'); return; }
                  bridge.onSuccess(JSON.stringify(r));
                });
                captcha.onClose(function () { bridge.onClose(); });
                captcha.onError(function (e) { bridge.onError((e && (e.msg || e.user_error)) || '验证失败，请重试'); });
              });
            })();
            </script>
            </body></html>
        """.trimIndent()
    }

    /**
     * The WebView calls these methods on a background thread, which is why each one posts to main
     * before touching any state.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun onReady() {
            // This only stops the load timer; the user then has unlimited time to solve.
            main.post { main.removeCallbacks(loadTimeout) }
        }

        @JavascriptInterface
        fun onSuccess(json: String) {
            main.post {
                // Malformed JSON leaves obj null, so all three fields become empty and the
                // incomplete-result branch runs.
                val obj = try {
                    JSONObject(json)
                } catch (e: Exception) {
                    null
                }
                val result = Result(
                    challenge = obj?.optString("geetest_challenge").orEmpty(),
                    validate = obj?.optString("geetest_validate").orEmpty(),
                    seccode = obj?.optString("geetest_seccode").orEmpty(),
                )
                if (result.challenge.isEmpty() || result.validate.isEmpty() || result.seccode.isEmpty()) {
                    finish { callback.onError("验证结果不完整，请重试") }
                } else {
                    finish { callback.onSuccess(result) }
                }
            }
        }

        @JavascriptInterface
        fun onClose() {
            main.post { finish { callback.onCancel() } }
        }

        @JavascriptInterface
        fun onError(message: String) {
            // A blank message from the page is replaced with a generic one.
            main.post { finish { callback.onError(message.ifBlank { "验证失败，请重试" }) } }
        }
    }

    companion object {
        private const val BASE_URL = "https://static.geetest.com/"
        private const val LOAD_TIMEOUT_MS = 15_000L
        private val ALLOWED_HOSTS = listOf("geetest.com", "geevisit.com", "gtimg.com")

        /** 弹出极验验证弹窗，结果异步经 [callback] 回传 */
        fun show(context: Context, params: Params, callback: Callback): GeetestDialog {
            // show triggers onCreate, which is where the WebView is built and loading starts.
            return GeetestDialog(context, params, callback).also { it.show() }
        }
    }
}
