/*
 * Gives the activity's view theme the settings' theme colour; call before super.onCreate.
 */
package com.dorvinia.bilitools.ui

import android.app.Activity
import com.dorvinia.bilitools.core.getAppContainer

fun Activity.applySettingsThemeOverlays() {
    theme.applyStyle(getAppContainer().settingsRepository.settings.value.themeColor.overlayRes, true)
}
