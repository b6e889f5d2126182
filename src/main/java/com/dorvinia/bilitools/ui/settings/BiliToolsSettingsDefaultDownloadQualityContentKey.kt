/*
 * Maps any screen to its key: its toString, as navigation3's defaultContentKey (not public) does.
 */
package com.dorvinia.bilitools.ui.settings


object BiliToolsSettingsDefaultDownloadQualityContentKey : (Any) -> Any {
    override fun invoke(screen: Any): Any =
        screen.toString()
}
