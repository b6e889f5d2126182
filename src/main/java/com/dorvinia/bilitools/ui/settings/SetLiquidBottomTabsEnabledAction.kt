/*
 * A Boolean function object that forwards each value unchanged to setLiquidBottomTabsEnabled on
 * the view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetLiquidBottomTabsEnabledAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setLiquidBottomTabsEnabled(enabled)
    }
}
