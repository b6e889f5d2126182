/*
 * Three captcha purposes; being private, the enum is visible only inside this file.
 */
package com.dorvinia.bilitools.ui.login

internal enum class CaptchaPurpose {
    SmsSend,
    PasswordLogin,
    RiskSmsSend
}
