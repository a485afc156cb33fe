/*
 * Registration captcha payload with all fields nullable; success and new_captcha are left untyped.
 */
package com.network.naiyou.data.model.bean

data class RegisterCaptcha(
    val type: String?,
    val captcha_key: String?,
    val img: String?,
    val expire: Int?,
    val gt: String?,
    val challenge: String?,
    val success: Any?,
    val new_captcha: Any?
)
