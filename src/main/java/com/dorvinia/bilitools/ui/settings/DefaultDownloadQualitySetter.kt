/*
 * Forwards a whole DefaultDownloadQualitySettings value to the settings view model, usable
 * wherever a function of that type is expected.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.data.DefaultDownloadQualitySettings

internal class DefaultDownloadQualitySetter(private val viewModel: SettingsViewModel) :
    (DefaultDownloadQualitySettings) -> Unit {
    override fun invoke(settings: DefaultDownloadQualitySettings) =
        viewModel.setDefaultDownloadQuality(settings)
}
