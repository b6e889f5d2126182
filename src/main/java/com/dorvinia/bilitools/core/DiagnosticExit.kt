/*
 * One past end of the app's process that went wrong: a crash, a native crash or a freeze.
 */
package com.dorvinia.bilitools.core

data class DiagnosticExit(
    val timestamp: Long,
    val reason: String,
    val description: String?,
    val trace: String?,
)
