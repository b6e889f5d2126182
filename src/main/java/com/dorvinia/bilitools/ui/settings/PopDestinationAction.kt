/*
 * A no-argument function object whose every call runs popDestination on the held view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class PopDestinationAction(
    private val receiver: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.popDestination()
    }
}
