/*
 * Turns SettingsViewModel.setDownloadMetadata into a function value, passing each
 * DownloadMetadataSettings unchanged to that setter.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.data.DownloadMetadataSettings

internal class SetDownloadMetadataAction(
    private val receiver: SettingsViewModel,
) : (DownloadMetadataSettings) -> Unit {
    override fun invoke(settings: DownloadMetadataSettings) {
        receiver.setDownloadMetadata(settings)
    }
}
