/*
 * A Boolean function object that forwards each value unchanged to setNamingOverwriteExistingFiles
 * on the held SettingsViewModel.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetNamingOverwriteExistingFilesAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setNamingOverwriteExistingFiles(enabled)
    }
}
