/*
 * Exposes the view model's live update icon setter as a function object taking the chosen icon.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.data.LiveUpdateIcon

internal class LiveUpdateIconSetter(private val viewModel: SettingsViewModel) : (LiveUpdateIcon) -> Unit {
    override fun invoke(icon: LiveUpdateIcon) = viewModel.setLiveUpdateIcon(icon)
}
