/*
 * A Boolean function object that passes each value as given to setConvertAudioToMp3 on the view
 * model.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetConvertAudioToMp3Action(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setConvertAudioToMp3(enabled)
    }
}
