/*
 * Pairs an app theme color with a fill color and a color for content drawn on that fill.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.ui.graphics.Color
import com.dorvinia.bilitools.data.AppThemeColor

internal data class ColorSchemeOption(
    val themeColor: AppThemeColor,
    val fillColor: Color,
    val onFillColor: Color,
)
