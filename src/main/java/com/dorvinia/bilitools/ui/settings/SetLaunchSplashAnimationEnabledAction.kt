/*
 * A Boolean function object that forwards each value unchanged to setLaunchSplashAnimationEnabled
 * on the held SettingsViewModel.
 */
package com.dorvinia.bilitools.ui.settings

internal class SetLaunchSplashAnimationEnabledAction(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setLaunchSplashAnimationEnabled(enabled)
    }
}
