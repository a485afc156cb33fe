/*
 * Registration settings: an enabled flag, email and captcha options, and the RegisterField list
 * that describes the form.
 */
package com.network.naiyou.data.model.bean

data class RegisterConfig(
    val enabled: Boolean?,
    val message: String?,
    val email_verify: Boolean?,
    val captcha: Boolean?,
    val captcha_type: String?,
    val fields: List<RegisterField>?,
    val fallback_url: String?
)
