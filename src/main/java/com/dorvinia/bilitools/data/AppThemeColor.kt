/*
 * The seed colours the theme can be built from, each with its view theme overlay.
 */
package com.dorvinia.bilitools.data

import androidx.annotation.ColorRes
import androidx.annotation.StyleRes
import com.dorvinia.bilitools.R

enum class AppThemeColor(@param:ColorRes val colorRes: Int, @param:StyleRes val overlayRes: Int) {
    Pink(R.color.theme_pink, R.style.ThemeOverlay_BiliTools_Pink),
    Blue(R.color.theme_blue, R.style.ThemeOverlay_BiliTools_Blue),
    Green(R.color.theme_green, R.style.ThemeOverlay_BiliTools_Green),
    Orange(R.color.theme_orange, R.style.ThemeOverlay_BiliTools_Orange),
    Purple(R.color.theme_purple, R.style.ThemeOverlay_BiliTools_Purple),
}
