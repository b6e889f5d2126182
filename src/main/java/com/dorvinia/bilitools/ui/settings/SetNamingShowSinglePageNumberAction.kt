/*
 * A Boolean function object that forwards each value unchanged to setNamingShowSinglePageNumber on
 * the view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetNamingShowSinglePageNumberAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setNamingShowSinglePageNumber(enabled)
    }
}
