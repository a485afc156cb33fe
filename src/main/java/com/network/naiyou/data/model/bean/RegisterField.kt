/*
 * Describes one form field, and is also used as the login captcha: its name, type, length limits,
 * and optional endpoints and parameters for sending, fetching or submitting it.
 */
package com.network.naiyou.data.model.bean

data class RegisterField(
    val name: String?,
    val type: String?,
    val required: Boolean?,
    val min_length: Int?,
    val length: Int?,
    val send_api: String?,
    val resend_interval: Int?,
    val params: List<String>?,
    val key_param: String?,
    val fetch_api: String?,
    val submit_to: String?,
    val site_key: String?
)
