/*
 * Passes the add-metadata switch state straight to the settings view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class AddMetadataSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAddMetadata(enabled)
    }
}
