/*
 * Acts as a zero-argument callback that passes the option's themeColor to onColorChange each time
 * it is invoked. The option is fixed when the callback is built.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.data.AppThemeColor

internal class ColorSchemeOptionAction(
    private val onColorChange: (AppThemeColor) -> Unit,
    private val option: ColorSchemeOption
) : () -> Unit {
    override fun invoke() {
        onColorChange(option.themeColor)
    }
}
