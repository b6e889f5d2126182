/*
 * A Boolean function object that passes each value as given to setLiquidGlassPanelsEnabled on the
 * view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetLiquidGlassPanelsEnabledAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setLiquidGlassPanelsEnabled(enabled)
    }
}
