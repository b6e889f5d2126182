/*
 * Bundles risk-check codes, source and optional phone prefill with its input-lock flag.
 */
package com.dorvinia.bilitools.ui.login

internal data class PendingRisk(
    val tmpCode: String,
    val requestId: String,
    val source: String,
    val prefillPhone: String?,
    val lockPhoneInput: Boolean,
)
