/*
 * The accent that marks chosen and busy things: the primary colour and the colour on it.
 */
package com.dorvinia.bilitools.ui.theme

import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ToggleButtonColors
import androidx.compose.material3.ToggleButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object AppAccents {
    val fill: Color
        @Composable get() = MaterialTheme.colorScheme.primary

    val onFill: Color
        @Composable get() = MaterialTheme.colorScheme.onPrimary

    @Composable
    fun checkboxColors(): CheckboxColors =
        CheckboxDefaults.colors(checkedColor = fill, checkmarkColor = onFill)

    @OptIn(ExperimentalMaterial3ExpressiveApi::class)
    @Composable
    fun toggleButtonColors(containerColor: Color, contentColor: Color): ToggleButtonColors =
        ToggleButtonDefaults.colors(
            containerColor = containerColor,
            contentColor = contentColor,
            checkedContainerColor = fill,
            checkedContentColor = onFill,
        )
}
