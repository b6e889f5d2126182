/*
 * A Boolean function object that relays each value unchanged to setDownloadsGlassDebugEnabled on
 * the view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetDownloadsGlassDebugEnabledAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setDownloadsGlassDebugEnabled(enabled)
    }
}
