/*
 * Forwards a whole DownloadPreferenceMemorySettings value to the settings view model, usable
 * wherever a function of that type is expected.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.data.DownloadPreferenceMemorySettings

internal class DownloadPreferenceMemorySetter(private val viewModel: SettingsViewModel) :
    (DownloadPreferenceMemorySettings) -> Unit {
    override fun invoke(settings: DownloadPreferenceMemorySettings) =
        viewModel.setDownloadPreferenceMemory(settings)
}
