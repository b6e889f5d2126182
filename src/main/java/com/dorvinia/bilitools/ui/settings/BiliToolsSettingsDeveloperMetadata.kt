/*
 * Returns the same constructor-supplied metadata map for every screen and ignores its argument.
 */
package com.dorvinia.bilitools.ui.settings

class BiliToolsSettingsDeveloperMetadata(
    private val metadata: Map<String, Any>
) : (Any) -> Map<String, Any> {
    override fun invoke(screen: Any): Map<String, Any> = metadata
}
