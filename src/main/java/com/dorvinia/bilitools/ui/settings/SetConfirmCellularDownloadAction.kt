/*
 * A Boolean function object that relays each value unchanged to setConfirmCellularDownload on the
 * view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetConfirmCellularDownloadAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setConfirmCellularDownload(enabled)
    }
}
