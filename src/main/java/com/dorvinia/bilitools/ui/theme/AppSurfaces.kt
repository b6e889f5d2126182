/*
 * Extension checks that classify a Material ColorScheme by its surface colors.
 */
package com.dorvinia.bilitools.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

fun ColorScheme.usesPureBlackSurfaces(): Boolean {
    return surface == Color.Black && background == Color.Black
}

fun ColorScheme.usesDarkSurfaces(): Boolean {
    // True when the highest container is lighter than the base surface, as in dark tonal schemes.
    return surfaceContainerHighest.luminance() > surface.luminance()
}
