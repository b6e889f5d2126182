/*
 * A function object that passes each SettingsDestination unchanged to navigateTo on the held view
 * model.
 */
package com.dorvinia.bilitools.ui.settings

internal class NavigateToAction(
    private val receiver: SettingsViewModel,
) : (SettingsDestination) -> Unit {
    override fun invoke(destination: SettingsDestination) {
        receiver.navigateTo(destination)
    }
}
