/*
 * A sealed set of login events: a message text, or a captcha carrying CaptchaParams.
 */
package com.dorvinia.bilitools.ui.login

import com.dorvinia.bilitools.data.CaptchaParams

sealed class LoginEvent {
    data class Message(val text: String) : LoginEvent()
    data class ShowCaptcha(val params: CaptchaParams) : LoginEvent()
}
