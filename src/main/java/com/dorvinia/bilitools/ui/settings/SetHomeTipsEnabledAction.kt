/*
 * A Boolean function object that relays each value as given to setHomeTipsEnabled.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetHomeTipsEnabledAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setHomeTipsEnabled(enabled)
    }
}
