/*
 * Forwards each Float fraction as given to setLiquidBarWidthFraction, with no clamping or range
 * check in this wrapper.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetLiquidBarWidthFractionAction(
    private val receiver: SettingsViewModel,
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        receiver.setLiquidBarWidthFraction(fraction)
    }
}
