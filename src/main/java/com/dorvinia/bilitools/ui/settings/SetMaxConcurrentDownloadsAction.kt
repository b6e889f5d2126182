/*
 * Forwards each Int count as given to setMaxConcurrentDownloads, with no clamping or range check
 * in this wrapper.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetMaxConcurrentDownloadsAction(
    private val receiver: SettingsViewModel,
) : (Int) -> Unit {
    override fun invoke(count: Int) {
        receiver.setMaxConcurrentDownloads(count)
    }
}
