/*
 * Extension checks that classify a Material ColorScheme by its surface colors.
 */
package com.dorvinia.bilitools.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

fun ColorScheme.usesPureBlackSurfaces(): Boolean {
    return surface == Color.Black && background == Color.Black
}

fun ColorScheme.usesDarkSurfaces(): Boolean {
    // True when the highest container is lighter than the base surface, as in dark tonal schemes.
    return surfaceContainerHighest.luminance() > surface.luminance()
}

/** Container colours of pages and of the cards on them, kept apart in light, dark and black schemes. */
object AppSurfaces {
    val pageContainerColor: Color
        @Composable get() = MaterialTheme.colorScheme.let {
            if (it.usesPureBlackSurfaces()) Color.Black else it.surfaceContainer
        }

    val cardContainerColor: Color
        @Composable get() = MaterialTheme.colorScheme.let {
            if (it.usesDarkSurfaces()) it.surfaceContainerHighest else it.surfaceContainerLowest
        }
}
