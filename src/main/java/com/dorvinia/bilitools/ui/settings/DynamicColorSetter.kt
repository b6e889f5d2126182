/*
 * Adapts the view model's dynamic color setter into a plain Boolean callback.
 */
package com.dorvinia.bilitools.ui.settings

internal class DynamicColorSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setDynamicColorEnabled(enabled)
}
