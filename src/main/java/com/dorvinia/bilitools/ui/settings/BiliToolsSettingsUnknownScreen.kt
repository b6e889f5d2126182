/*
 * Rejects any screen value by throwing IllegalStateException, with the screen in the message.
 */
package com.dorvinia.bilitools.ui.settings

object BiliToolsSettingsUnknownScreen : (Any) -> Nothing {
    override fun invoke(screen: Any): Nothing =
        error("Unknown screen $screen")
}
