/*
 * A no-argument function object whose every call finishes the held SettingsActivity.
 */
package com.dorvinia.bilitools.ui.settings

internal class FinishActivityAction(
    private val receiver: SettingsActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.finish()
    }
}
