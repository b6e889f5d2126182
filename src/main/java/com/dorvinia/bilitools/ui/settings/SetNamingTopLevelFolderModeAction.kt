/*
 * Adapts setNamingTopLevelFolderMode into a function value, so each TopLevelFolderMode passed in
 * reaches the view model setter unchanged.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.data.TopLevelFolderMode

internal class SetNamingTopLevelFolderModeAction(
    private val receiver: SettingsViewModel,
) : (TopLevelFolderMode) -> Unit {
    override fun invoke(mode: TopLevelFolderMode) {
        receiver.setNamingTopLevelFolderMode(mode)
    }
}
