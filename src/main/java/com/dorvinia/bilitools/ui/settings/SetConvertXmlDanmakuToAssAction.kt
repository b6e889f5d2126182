/*
 * A Boolean function object that forwards each value unchanged to setConvertXmlDanmakuToAss on the
 * view model.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetConvertXmlDanmakuToAssAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setConvertXmlDanmakuToAss(enabled)
    }
}
