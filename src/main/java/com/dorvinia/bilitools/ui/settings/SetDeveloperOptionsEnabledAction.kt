/*
 * A Boolean function object that forwards each value unchanged to setDeveloperOptionsEnabled on
 * the view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetDeveloperOptionsEnabledAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setDeveloperOptionsEnabled(enabled)
    }
}
