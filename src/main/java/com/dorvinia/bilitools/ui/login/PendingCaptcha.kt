/*
 * Holds a captcha token together with its CaptchaPurpose as one immutable value.
 */
package com.dorvinia.bilitools.ui.login

internal data class PendingCaptcha(
    val purpose: CaptchaPurpose,
    val token: String,
)
