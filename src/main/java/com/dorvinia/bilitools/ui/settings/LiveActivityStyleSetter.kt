/*
 * Wraps the view model's live-activity-style notification toggle as a Boolean callback.
 */
package com.dorvinia.bilitools.ui.settings

internal class LiveActivityStyleSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setLiveActivityStyleNotificationEnabled(enabled)
}
