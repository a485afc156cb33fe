/*
 * Shows a full-screen translucent dialog whose WebView renders an inline HTML card with an
 * hCaptcha or reCAPTCHA checkbox widget, then reports the token, a cancel or an error through
 * Callback. The page's script calls back into Kotlin through the NaiyouCaptcha JavaScript bridge,
 * and each bridge call is reposted to the main thread. Every outcome goes through finish, which
 * lets only the first one reach the callback and then dismisses the dialog. A 20-second timer
 * reports an error if the widget never signals that it rendered, and dismiss tears down the
 * WebView.
 */
package com.network.naiyou.ui.widget

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * 內嵌 hCaptcha/reCAPTCHA（checkbox）驗證碼彈窗。
 *
 * 驗證完成後通過 [Callback] 把拿到的 token 回傳。
 */
class TokenCaptchaDialog private constructor(
    context: Context,
    private val params: Params,
    private val callback: Callback,
) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {

    /**
     * Chooses both the script URL and the JavaScript global that html() calls render on.
     */
    enum class Kind { HCAPTCHA, RECAPTCHA }

    /**
     * The origin is passed as the base URL, so the inline page runs under that origin instead of a
     * blank one.
     */
    data class Params(
        val kind: Kind,
        val siteKey: String,
        /** loadDataWithBaseURL 使用的 baseUrl */
        val origin: String,
    )

    interface Callback {
        fun onToken(token: String)
        fun onCancel()
        fun onError(message: String)
    }

    private var webView: WebView? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set once by finish and never cleared, so a dialog instance reports at most one outcome.
     */
    private var finished = false

    /**
     * Runs on the main handler after LOAD_TIMEOUT_MS unless onReady, finish or dismiss removes it
     * first.
     */
    private val loadTimeout = Runnable {
        finish { callback.onError("验证组件加载超时，请检查网络后重试") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true)
        // Back presses and outside touches go through this listener, so a user cancel also uses
        // the single-outcome guard.
        setOnCancelListener { finish { callback.onCancel() } }

        val view = WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The name must match window.NaiyouCaptcha in the page script, and dismiss removes it
            // under the same name.
            addJavascriptInterface(Bridge(), "NaiyouCaptcha")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // 僅允許 captcha 組件自身加載的主機，
                    // 其餘跳轉一律攔截
                    val host = request.url.host.orEmpty()
                    // Matches the host itself or any subdomain, so js.hcaptcha.com passes through
                    // ".hcaptcha.com", while evilhcaptcha.com fails both tests and is blocked. An
                    // empty host also fails.
                    val ok = ALLOWED_HOSTS.any { host == it || host.endsWith(".$it") }
                    // Returning true cancels the navigation, so only allowed hosts load in the
                    // WebView.
                    return !ok
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    // 只對主框架/組件腳本失敗提示，忽略其他子資源錯誤
                    val url = request.url.toString()
                    // Both script URLs contain "/api.js", so a failed widget script is reported
                    // while failures of images and other subresources are ignored.
                    if (request.isForMainFrame || url.contains("/api.js")) {
                        finish { callback.onError("验证组件加载失败：${error.description}") }
                    }
                }
            }
        }
        webView = view
        setContentView(view)

        window?.apply {
            setBackgroundDrawable(ColorDrawable(
                android.graphics.Color.TRANSPARENT
            ))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // 卡片自帶半透明遮罩；背景壓暗由 HTML 內處理
            setDimAmount(0f)
        }

        // Armed before loading starts. Only onReady, sent after render succeeds, or any finished
        // outcome cancels it.
        main.postDelayed(loadTimeout, LOAD_TIMEOUT_MS)
        view.loadDataWithBaseURL(params.origin, html(), "text/html", "utf-8", null)
    }

    /**
     * Removing the timer here covers a dismiss that bypasses finish. Clearing webView means a
     * second dismiss skips the WebView teardown.
     */
    override fun dismiss() {
        main.removeCallbacks(loadTimeout)
        webView?.apply {
            removeJavascriptInterface("NaiyouCaptcha")
            stopLoading()
            destroy()
        }
        webView = null
        super.dismiss()
    }

    /**
     * Order matters: the flag and timer removal come before the callback, so a callback that
     * dismisses or triggers more events cannot fire a second outcome.
     */
    private fun finish(action: () -> Unit) {
        if (finished) return
        finished = true
        main.removeCallbacks(loadTimeout)
        action()
        if (isShowing) dismiss()
    }

    /**
     * JavascriptInterface methods are called off the main thread, so every method posts to main,
     * and finished and the WebView are only touched there.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun onReady() {
            // Cancels only the timeout. It does not set finished, so later token, close or error
            // events still go through.
            main.post { main.removeCallbacks(loadTimeout) }
        }

        @JavascriptInterface
        fun onToken(token: String) {
            main.post {
                // The page sends token || '', so a missing token arrives as an empty string and is
                // reported as an error.
                if (token.isBlank()) {
                    finish { callback.onError("验证结果为空，请重试") }
                } else {
                    finish { callback.onToken(token) }
                }
            }
        }

        @JavascriptInterface
        fun onClose() {
            main.post { finish { callback.onCancel() } }
        }

        @JavascriptInterface
        fun onError(message: String) {
            main.post {
                // Falls back to a generic message when the page sends a blank one.
                finish { callback.onError(message.ifBlank { "验证失败，请重试" }) }
            }
        }
    }

    private fun html(): String {
        // quote returns a quoted, escaped JSON string literal, so a site key containing quotes or
        // backslashes cannot break the inline script.
        val key = JSONObject.quote(params.siteKey)
        // Both widget globals accept the same render options, so only the global name and script
        // URL differ between kinds.
        val (api, grecaptcha) = when (params.kind) {
            Kind.HCAPTCHA -> Pair(
                "https://js.hcaptcha.com/1/api.js?onload=naiyouOnLoad&render=explicit&hl=zh-CN",
                "hcaptcha"
            )
            Kind.RECAPTCHA -> Pair(
                "https://www.recaptcha.net/recaptcha/api.js?onload=naiyouOnLoad&render=explicit&hl=zh-CN",
                "grecaptcha"
            )
        }
        // In the script, done blocks a cancel from a mask click during the 700 ms pause after
        // success. An error thrown by render whose text mentions "sitekey" or "invalid" is
        // replaced with a configuration message.
        return """
            <!DOCTYPE html>
            <html><head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
            <style>
              html,body{margin:0;padding:0;height:100%;background:transparent;font-family:sans-serif;}
              #mask{position:fixed;inset:0;background:rgba(0,0,0,.45);display:flex;align-items:center;justify-content:center;}
              #card{background:#fff;border-radius:14px;padding:18px 16px 14px;box-shadow:0 6px 24px rgba(0,0,0,.25);
                    display:flex;flex-direction:column;align-items:center;}
              #title{font-size:16px;font-weight:bold;color:#172332;margin-bottom:4px;}
              #hint{font-size:13px;color:#647486;margin-bottom:12px;}
              #naiyou-captcha{min-height:78px;}
              #status{font-size:13px;color:#647486;margin-top:10px;min-height:18px;}
            </style>
            </head><body>
            <div id="mask">
              <div id="card">
                <div id="title">人机验证</div>
                <div id="hint">请勾选下方方框完成验证</div>
                <div id="naiyou-captcha"></div>
                <div id="status">正在加载验证组件…</div>
              </div>
            </div>
            <script>
            var bridge = window.NaiyouCaptcha;
            var done = false;
            function setStatus(text, color) {
              var el = document.getElementById('status');
              el.textContent = text; el.style.color = color || '#647486';
            }
            // 点卡片外的遮罩 = 取消; 点卡片里不算
            document.getElementById('mask').addEventListener('click', function (ev) {
              if (ev.target.id === 'mask' && !done) bridge.onClose();
            });
            // hCaptcha 抛出的是对象(不是 Error), 直接拼字符串会变成 [object Object]
            function describe(e) {
              if (!e) return '';
              if (typeof e === 'string') return e;
              if (e.message) return e.message;
              try { return JSON.stringify(e); } catch (x) { return String(e); }
            }
            function naiyouOnLoad() {
              try {
                var id = $grecaptcha.render('naiyou-captcha', {
                  sitekey: $key,
                  size: 'normal',
                  callback: function (token) {
                    // 让用户看到勾选成功, 再关闭
                    done = true;
                    setStatus('✓ 验证通过', '#1E9E5A');
                    setTimeout(function () { bridge.onToken(token || ''); }, 700);
                  },
                  'expired-callback': function () { setStatus('验证已过期，请重新勾选', '#E39A0B'); },
                  'error-callback': function (e) { bridge.onError('验证失败' + (e ? '：' + describe(e) : '，请重试')); },
                  
                });
                setStatus('');
                bridge.onReady();
              } catch (e) {
                var m = describe(e);
                // 配置错误(如 sitekey 填成了 secret)给出能看懂的提示
                if (/sitekey/i.test(m) || /invalid/i.test(m)) m = '人机验证配置有误（site key 无效），请联系客服';
                bridge.onError('验证组件初始化失败：' + m);
              }
            }
            </script>
            <script src="$api" async defer onerror="bridge.onError('验证组件加载失败，请检查网络')"></script>
            </body></html>
        """.trimIndent()
    }

    companion object {
        /**
         * 20 seconds, measured from just before the load starts.
         */
        private const val LOAD_TIMEOUT_MS = 20_000L

        /** 僅允許 captcha 組件自身加載的主機 */
        private val ALLOWED_HOSTS = listOf(
            "hcaptcha.com", "recaptcha.net", "google.com", "gstatic.com"
        )

        /**
         * Creating the dialog and calling show runs onCreate, which builds the WebView and starts
         * loading. The returned dialog lets the caller dismiss it early.
         */
        fun show(context: Context, params: Params, callback: Callback): TokenCaptchaDialog {
            val dialog = TokenCaptchaDialog(context, params, callback)
            dialog.show()
            return dialog
        }
    }
}
