/*
 * Shows and drives a captcha section on a fragment's view, for image captchas, geetest, and
 * hcaptcha/recaptcha token checks. bind keeps only a supported field and shows the matching row.
 * obtain builds the submit parameters for that type and passes them to the caller's callback, and
 * consumed resets the panel after the action. Image and geetest data come from the fetch lambda in
 * the view-lifecycle scope, and token checks need an https origin. Interactive results are cached
 * with an elapsedRealtime timestamp, geetestRunning allows one interactive flow at a time, and
 * every async callback checks fragment.view before touching the UI.
 */
package com.network.naiyou.ui.widget

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.network.naiyou.R
import com.network.naiyou.data.model.bean.ApiResponse
import com.network.naiyou.data.model.bean.RegisterCaptcha
import com.network.naiyou.data.model.bean.RegisterField
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 验证码与人机验证控件。
 *
 * 按 [RegisterField.type] 支持四种形态：
 *  - `image_captcha`：图形验证码，按字段配置把输入与 captcha_key 一并提交；
 *  - `geetest`：极验，弹 [GeetestDialog] 完成验证后把结果提交；
 *  - `hcaptcha` / `recaptcha`：Token 类 CAPTCHA，由 [TokenCaptchaDialog] 执行，
 *    拿到 `h-captcha-response` / `g-recaptcha-response` 后作为 body 字段（`{<param_name>: token}`）提交。
 *
 * 行为约定：
 *  - 面板默认隐藏，仅当下发支持的验证码形态时显示；
 *  - 图形验证码在绑定时自动拉取，点击图片可刷新；
 *  - 人机验证：弹出对应 dialog；成功后把验证结果缓存一个校验窗口（geetest ~4min、token ~90s），过期强制重验；
 *  - 调用方在动作消费验证码后调 [consumed]，这里复位界面与缓存。
 */
class CaptchaPanel(
    private val fragment: Fragment,
    root: View,
    /** 拉取验证码数据（图形验证码图片与 key / 极验初始化参数）。 */
    private val fetch: suspend () -> ApiResponse<RegisterCaptcha>?,
    private val host: Host,
    /**
     * 当前业务页面地址，用于计算 token 类验证码（hcaptcha / recaptcha）的站点 origin；
     * 返回 null 或非 https 地址时 token 类验证码不可用。
     */
    private val origin: () -> String? = { null },
) {

    /** 状态回写给宿主（loading / 提示 / 人机验证出错处理）。 */
    interface Host {
        /**
         * Only runGeetest uses this loading pair, wrapped around its init fetch.
         */
        fun showLoading(message: String)
        fun dismissLoading()
        /**
         * Receives user-facing failure text: a non-blank server msg when ret != 1, otherwise a
         * local fallback string.
         */
        fun showMessage(message: String)

        /**
         * 人机验证出错时回调；返回 true 表示宿主已自行处理；
         * 默认返回 false，面板会调 [showMessage] 把错误文案提示用户。
         */
        fun onGeetestUnavailable(message: String): Boolean = false
    }

    // Looked up once from root, so root must contain all four ids; a null lookup fails here
    // because the properties are declared non-null.
    private val imageRow: View = root.findViewById(R.id.captcha_row)
    private val imageEdit: EditText = root.findViewById(R.id.captcha_edit)
    private val image: ImageView = root.findViewById(R.id.captcha_img)
    private val geetestRow: TextView = root.findViewById(R.id.geetest_row)

    /** 当前生效的验证码字段（仅限支持的类型）；null 表示当前无验证码。 */
    var field: RegisterField? = null
        // Written only by bind, which stores null for unsupported types, so the is* checks never
        // see an unknown type.
        private set

    // Key for the image currently shown; null while loading or after a failed load, which
    // imageParams reports as "still loading".
    private var captchaKey: String? = null

    /** 人机验证结果；写入时同步记录时刻并刷新提示行。 */
    private var geetestResult: Map<String, String>? = null
        set(value) {
            // Any reset to null also zeroes geetestAt and restores the prompt text and colour, so
            // the row always reflects the cache.
            field = value
            geetestAt = if (value != null) SystemClock.elapsedRealtime() else 0L
            geetestRow.text = if (value != null) "✓ 已通过人机验证" else "点击进行人机验证"
            geetestRow.setTextColor(if (value != null) 0xff1e9e5a.toInt() else 0xff2196f3.toInt())
        }

    /** 上次写入 [geetestResult] 的时刻（SystemClock.elapsedRealtime），用于校验结果时效，过期强制重验。 */
    private var geetestAt = 0L
    // Set from the start of a token dialog or geetest init fetch until a dialog callback or init
    // failure; runToken and runGeetest return early while it is set.
    private var geetestRunning = false

    init {
        image.setOnClickListener { loadImage() }
        geetestRow.setOnClickListener {
            // A tap with no cached result runs verification and only stores the result, so a later
            // obtain can reuse it within the validity window.
            if (geetestResult == null) runInteractive { geetestResult = it }
        }
    }

    /** 是否需要在当前页展示验证码面板（未下发 / type 不支持时返回 false）。 */
    val active: Boolean get() = isImage || isInteractive

    val isImage: Boolean get() = this.field?.type == "image_captcha"

    val isGeetest: Boolean get() = this.field?.type == "geetest"

    // Derived from field on every read, so all these checks switch as soon as bind assigns a new
    // field.
    val isToken: Boolean get() = this.field?.type == "hcaptcha" || this.field?.type == "recaptcha"

    private val isInteractive: Boolean get() = isGeetest || isToken

    /** 绑定服务端下发的验证码配置并刷新面板。 */
    fun bind(newField: RegisterField?) {
        field = if (newField == null || !supports(newField.type)) null else newField
        imageRow.isVisible = isImage
        geetestRow.isVisible = isInteractive
        geetestResult = null
        // When the panel is not an image captcha the key is dropped, so a stale key from an
        // earlier image can never be submitted.
        if (isImage) loadImage() else captchaKey = null
    }

    /**
     * 收集本次流程的验证码参数并回调 [proceed]：
     *  - 图形验证码：默认提交为 `{captcha, captcha_key}`（captcha 取输入框；captcha_key 取最近一次拉到的 key）；
     *  - 人机验证：有效期内的缓存结果直接使用，否则弹对应 dialog 拿到结果后提交；
     *  - 其它情况：直接回 emptyMap()。
     */
    fun obtain(proceed: (Map<String, String>) -> Unit) {
        when {
            isImage -> imageParams()?.let(proceed)
            isInteractive -> {
                // Worked example: geetest result stored at 0 ms, obtain at 200000 ms, and 200000 <
                // 240000, so it is reused; a token stored at 0 ms and read at 100000 ms is past
                // 90000, so a new dialog opens.
                val ttl = if (isGeetest) GEETEST_VALID_MS else TOKEN_VALID_MS
                val cached = geetestResult?.takeIf { SystemClock.elapsedRealtime() - geetestAt < ttl }
                // Cleared before proceeding, so a cached result serves at most one obtain; a fresh
                // dialog result goes straight to proceed without being cached.
                geetestResult = null
                if (cached != null) proceed(cached) else runInteractive(proceed)
            }
            else -> proceed(emptyMap())
        }
    }

    /** 验证码已随动作消费：重新拉取图形验证码并复位人机验证结果。 */
    fun consumed() {
        // Called after the action used the captcha; the image is refetched because its key is
        // assumed spent.
        if (isImage) loadImage()
        geetestResult = null
    }

    // ---- 图形验证码 ----

    private fun loadImage() {
        // 复位输入框与 captchaKey，避免连续点击时把旧 key 与新图混淆。
        if (!isImage) return
        captchaKey = null
        imageEdit.setText("")
        image.setImageDrawable(null)
        // Runs in the view lifecycle scope, so it is cancelled with the view; cancellation is
        // rethrown rather than treated as a failed fetch, while other exceptions become a null
        // response.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val resp = try {
                fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // 拉完验证码前宿主可能已离开（view 销毁），此时不再写回 UI、也不弹提示。
            if (fragment.view == null) return@launch
            // Only ret == 1 counts as success; any other response leaves data null and takes the
            // failure path below.
            val data = resp?.takeIf { it.ret == 1 }?.data
            // The image must be a data-URI-style string; only the text after "base64," is decoded,
            // and a missing marker, bad Base64 or undecodable bytes all give a null bitmap.
            val bitmap = data?.img?.let { img ->
                img.substringAfter("base64,", "").takeIf { it.isNotEmpty() }
                    ?.let {
                        try {
                            val bytes = Base64.decode(it, Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        } catch (e: Exception) {
                            null
                        }
                    }
            }
            val key = data?.captcha_key
            if (key.isNullOrBlank() || bitmap == null) {
                // The server message is shown only for a non-blank msg with ret != 1; a ret == 1
                // response with a bad image or key gets the retry hint.
                val msg = resp?.msg?.takeIf { it.isNotBlank() && resp.ret != 1 } ?: "验证码获取失败，点击图片重试"
                host.showMessage(msg)
                return@launch
            }
            captchaKey = key
            image.setImageBitmap(bitmap)
        }
    }

    /** 构造图形验证码提交字段；输入不完整时提示并返回 null。 */
    private fun imageParams(): Map<String, String>? {
        // With no field there is nothing to submit, so an empty map is returned.
        val f = field ?: return emptyMap()
        val captcha = imageEdit.text.toString().trim()
        val k = captchaKey
        if (k == null) {
            host.showMessage("验证码加载中，请稍候或点击图片刷新")
            return null
        }
        if (captcha.isEmpty()) {
            host.showMessage("请输入图形验证码")
            return null
        }
        // Example: name "code" with no key_param or params gives {code: input, captcha_key: key};
        // params ["a","k"] with key_param "k" gives {a: input, k: key}. Every name other than
        // keyParam gets the typed text.
        val keyParam = f.key_param?.takeIf { it.isNotBlank() } ?: "captcha_key"
        val fieldNames = f.params?.takeIf { it.isNotEmpty() } ?: listOf(f.name ?: "captcha", keyParam)
        return fieldNames.associateWith { if (it == keyParam) k else captcha }
    }

    // ---- 人机验证 ----

    private fun runInteractive(onResult: (Map<String, String>) -> Unit) {
        // Any interactive type that is not geetest is hcaptcha or recaptcha.
        if (isGeetest) runGeetest(onResult) else runToken(onResult)
    }

    private fun runToken(onResult: (Map<String, String>) -> Unit) {
        val f = field ?: return
        // Ignores the request while another interactive flow is open.
        if (geetestRunning) return
        val siteKey = f.site_key?.takeIf { it.isNotBlank() } ?: run {
            host.showMessage("人机验证配置缺失（site_key），请稍后重试")
            return
        }
        // token 类验证码需要业务页面的 https origin
        val siteOrigin = origin()?.let { originOf(it) } ?: run {
            host.showMessage("人机验证暂不可用，请稍后重试")
            return
        }
        // isToken was already checked, so any type other than hcaptcha here is recaptcha.
        val kind = if (f.type == "hcaptcha") TokenCaptchaDialog.Kind.HCAPTCHA else TokenCaptchaDialog.Kind.RECAPTCHA
        val defaultParam = if (kind == TokenCaptchaDialog.Kind.HCAPTCHA) "h-captcha-response" else "g-recaptcha-response"
        geetestRunning = true
        TokenCaptchaDialog.show(fragment.requireContext(), TokenCaptchaDialog.Params(kind, siteKey, siteOrigin), object : TokenCaptchaDialog.Callback {
            override fun onToken(token: String) {
                geetestRunning = false
                if (fragment.view == null) return // 宿主已离开，避免再发请求 / 写 UI
                // The same token is written under every configured param name, defaulting to the
                // standard response field for the kind.
                val fields = f.params?.takeIf { it.isNotEmpty() } ?: listOf(defaultParam)
                onResult(fields.associateWith { token })
            }

            override fun onCancel() {
                // Cancelling only frees the flag: no result, no message.
                geetestRunning = false
            }

            override fun onError(message: String) {
                geetestRunning = false
                if (fragment.view == null) return
                // The host may handle the error itself; only when it returns false is the text
                // shown.
                if (!host.onGeetestUnavailable(message)) host.showMessage(message)
            }
        })
    }

    private fun runGeetest(onResult: (Map<String, String>) -> Unit) {
        val f = field ?: return
        if (geetestRunning) return
        // Set before the init fetch so taps during loading do nothing; the init failure branch
        // below clears it again.
        geetestRunning = true
        host.showLoading("正在加载人机验证…")
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val resp = try {
                fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (fragment.view == null) return@launch
            host.dismissLoading()
            val data = resp?.takeIf { it.ret == 1 }?.data
            val gt = data?.gt.orEmpty()
            val challenge = data?.challenge.orEmpty()
            // Both gt and challenge are required to open the dialog; an empty value from a ret ==
            // 1 response also counts as failure.
            if (gt.isEmpty() || challenge.isEmpty()) {
                geetestRunning = false
                val msg = resp?.msg?.takeIf { it.isNotBlank() && resp.ret != 1 } ?: "人机验证加载失败，请稍后重试"
                host.showMessage(msg)
                return@launch
            }
            GeetestDialog.show(
                fragment.requireContext(),
                GeetestDialog.Params(
                    gt,
                    challenge,
                    geetestFlag(data?.success),
                    geetestFlag(data?.new_captcha),
                ),
                object : GeetestDialog.Callback {
                    override fun onSuccess(result: GeetestDialog.Result) {
                        geetestRunning = false
                        if (fragment.view == null) return
                        val map = result.asMap()
                        // Without configured params every key of the result map is submitted; a
                        // configured name missing from the result is sent as "".
                        val fields = f.params?.takeIf { it.isNotEmpty() } ?: map.keys.toList()
                        onResult(fields.associateWith { map[it] ?: "" })
                    }

                    override fun onCancel() {
                        geetestRunning = false
                    }

                    override fun onError(message: String) {
                        geetestRunning = false
                        if (fragment.view == null) return
                        if (!host.onGeetestUnavailable(message)) host.showMessage(message)
                    }
                },
            )
        }
    }

    // Validity windows: 240000 ms is 4 minutes for geetest and 90000 ms is 90 seconds for tokens.
    companion object {
        /** 极验结果本地缓存有效期。 */
        private const val GEETEST_VALID_MS: Long = 240_000L

        /** hcaptcha / recaptcha token 本地缓存有效期。 */
        private const val TOKEN_VALID_MS: Long = 90_000L

        /** 极验初始化的 success / new_captcha：可能是 true/false、1/0 或其字符串；缺失为 false。 */
        private fun geetestFlag(value: Any?): Boolean = when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> false
        }

        /** 是否为面板支持的验证码类型。 */
        fun supports(type: String?): Boolean =
            type in setOf("image_captcha", "geetest", "hcaptcha", "recaptcha")

        /**
         * 计算给定页面地址的「https 站点 ORIGIN + 末尾斜杠」；非 https 或缺少 host 时返回 null。
         */
        internal fun originOf(url: String): String? {
            val uri = Uri.parse(url)
            if (uri.scheme == "https") {
                val uriHost = uri.host
                if (!uriHost.isNullOrBlank()) {
                    // Uri.port is -1 when no port is given, so the default port and an explicit
                    // 443 are both omitted, while any other port is kept.
                    val port = if (uri.port > 0 && uri.port != 443) ":${uri.port}" else ""
                    return "https://${uri.host}$port/"
                }
            }
            // Non-https schemes and a blank or missing host both end here.
            return null
        }
    }
}
