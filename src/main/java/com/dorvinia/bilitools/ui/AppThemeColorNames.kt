/*
 * The display name of each theme colour.
 */
package com.dorvinia.bilitools.ui

import androidx.annotation.StringRes
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AppThemeColor

/**
 * The when has no else branch, so a new theme colour does not compile until it gets its own name
 * here.
 */
@StringRes
fun AppThemeColor.displayNameRes(): Int = when (this) {
    AppThemeColor.Pink -> R.string.theme_color_pink
    AppThemeColor.Blue -> R.string.theme_color_blue
    AppThemeColor.Green -> R.string.theme_color_green
    AppThemeColor.Orange -> R.string.theme_color_orange
    AppThemeColor.Purple -> R.string.theme_color_purple
}
