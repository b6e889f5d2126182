/*
 * Lists the settings screens as navigation keys, one object per page, from the main list through
 * download, appearance, developer and about pages.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.navigation3.runtime.NavKey

/**
 * Being sealed, every destination is declared here, so a when over it can be exhaustive; data
 * objects are singletons with readable toString.
 */
sealed class SettingsDestination : NavKey {
    data object Main : SettingsDestination()
    data object General : SettingsDestination()
    data object Download : SettingsDestination()
    data object Metadata : SettingsDestination()
    data object Naming : SettingsDestination()
    data object Language : SettingsDestination()
    data object DownloadPreferenceMemory : SettingsDestination()
    data object DefaultDownloadQuality : SettingsDestination()
    data object Developer : SettingsDestination()
    data object Appearance : SettingsDestination()
    data object About : SettingsDestination()
    data object OpenSourceLicenses : SettingsDestination()
}
