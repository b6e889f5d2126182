/*
 * A Boolean function object that hands each value unchanged to setConvertVideoToMp4 on the held
 * view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetConvertVideoToMp4Action(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setConvertVideoToMp4(enabled)
    }
}
