/*
 * Login reply saying whether a captcha is required, with the field describing it.
 */
package com.network.naiyou.data.model.bean

data class LoginChallenge(
    val captcha_required: Boolean?,
    val captcha: RegisterField?
)
