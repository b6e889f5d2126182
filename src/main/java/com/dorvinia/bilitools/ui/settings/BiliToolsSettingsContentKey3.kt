/*
 * Maps any screen to its key by delegating to navigation3's defaultContentKey.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.navigation3.runtime.defaultContentKey

object BiliToolsSettingsContentKey3 : (Any) -> Any {
    override fun invoke(screen: Any): Any =
        defaultContentKey(screen)
}
