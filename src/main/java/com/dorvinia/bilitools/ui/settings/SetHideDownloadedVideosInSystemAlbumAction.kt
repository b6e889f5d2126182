/*
 * A Boolean function object that forwards each value unchanged to
 * setHideDownloadedVideosInSystemAlbum on the held SettingsViewModel.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetHideDownloadedVideosInSystemAlbumAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setHideDownloadedVideosInSystemAlbum(enabled)
    }
}
