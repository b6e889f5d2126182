/*
 * A Boolean function object that relays each value as given to setNamingCleanSeparators on the
 * view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetNamingCleanSeparatorsAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setNamingCleanSeparators(enabled)
    }
}
