/*
 * Pairs a numeric option id with the string resource that labels it.
 */
package com.dorvinia.bilitools.ui.settings

internal data class ResolutionOption(
    val id: Int,
    @androidx.annotation.StringRes val labelRes: Int,
)
