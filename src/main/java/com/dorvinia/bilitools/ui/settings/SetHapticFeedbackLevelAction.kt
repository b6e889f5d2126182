/*
 * Adapts setHapticFeedbackLevel into a function value, so each HapticFeedbackLevel passed in
 * reaches the view model setter unchanged.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.data.HapticFeedbackLevel

internal class SetHapticFeedbackLevelAction(
    private val receiver: SettingsViewModel,
) : (HapticFeedbackLevel) -> Unit {
    override fun invoke(level: HapticFeedbackLevel) {
        receiver.setHapticFeedbackLevel(level)
    }
}
