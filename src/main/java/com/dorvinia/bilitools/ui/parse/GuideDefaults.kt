/*
 * Colour lookups for guide screens that must be read in composition. The page and section colours
 * come from AppSurfaces, and the top bar reuses the page colour.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.dorvinia.bilitools.ui.theme.AppSurfaces

internal object GuideDefaults {
    val pageContainerColor: Color
        @Composable get() = AppSurfaces.pageContainerColor
    val sectionContainerColor: Color
        @Composable get() = AppSurfaces.cardContainerColor

    /**
     * The resting and scrolled colours are both the page colour, so the bar keeps one shade while
     * content scrolls.
     */
    val topBarColors: TopAppBarColors
        @Composable get() = TopAppBarDefaults.topAppBarColors(
            containerColor = pageContainerColor,
            scrolledContainerColor = pageContainerColor,
        )
}
