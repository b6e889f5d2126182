/*
 * Supplies the row colors for settings lists: segmented list item colors with the app's card
 * container color as background.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import com.dorvinia.bilitools.ui.theme.AppSurfaces

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
internal object SettingsExpressiveDefaults {
    val listItemColors: ListItemColors
        /**
         * A composable getter rather than a stored value, so it reads the current theme on each
         * call.
         */
        @Composable get() = ListItemDefaults.segmentedColors(
            containerColor = AppSurfaces.cardContainerColor,
        )
}
