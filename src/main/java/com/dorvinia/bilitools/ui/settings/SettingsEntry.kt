/*
 * Pairs a settings destination with its icon, title and summary resource IDs.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.annotation.DrawableRes

internal data class SettingsEntry(
    val destination: SettingsDestination,
    @DrawableRes val iconRes: Int,
    val titleRes: Int,
    val summaryRes: Int,
)
