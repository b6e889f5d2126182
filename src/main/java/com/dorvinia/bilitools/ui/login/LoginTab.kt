/*
 * The three login methods: QR code, password and SMS.
 */
package com.dorvinia.bilitools.ui.login

enum class LoginTab { Qr, Password, Sms }
