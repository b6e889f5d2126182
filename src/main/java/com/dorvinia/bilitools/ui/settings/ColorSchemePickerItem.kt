/*
 * Draws one swatch in a lazy list of color-scheme options, finding the option by index in items.
 * It builds a localized description by putting the theme color's display name into a format
 * string. The swatch shows as selected when the option's themeColor equals color, and a click is
 * wired to a ColorSchemeOptionAction built from onColorChange and the option.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AppThemeColor
import com.dorvinia.bilitools.ui.displayNameRes

internal class ColorSchemePickerItem(
    private val items: List<ColorSchemeOption>,
    private val color: AppThemeColor,
    private val onColorChange: (AppThemeColor) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val option = items[index]
        val colorDescription = stringResource(
            R.string.settings_color_scheme_swatch_desc,
            stringResource(option.themeColor.displayNameRes()),
        )
        ColorPickerButton(
            fillColor = option.fillColor,
            onFillColor = option.onFillColor,
            contentDescription = colorDescription,
            selected = option.themeColor == color,
            modifier = Modifier.padding(4.dp),
            onClick = remember(onColorChange, option) { ColorSchemeOptionAction(onColorChange, option) },
        )
    }
}
