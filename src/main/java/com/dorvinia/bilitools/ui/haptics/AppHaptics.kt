/*
 * The app's haptics, each fired on [view] only as far as [level] allows.
 */
package com.dorvinia.bilitools.ui.haptics

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import com.dorvinia.bilitools.core.appContainer
import com.dorvinia.bilitools.data.HapticFeedbackLevel

/**
 * Tap and select are passed as non-essential, so they fire only at Full. Long press, reject and
 * both toggle directions are essential, so they also fire at Light. Each method returns the
 * Boolean that perform reports.
 */
class AppHaptics(private val view: View, private val level: HapticFeedbackLevel) {
    fun tap() = perform(HapticFeedbackConstants.CLOCK_TICK, essential = false)

    fun select() = perform(HapticFeedbackConstants.SEGMENT_TICK, essential = false)

    fun longPress() = perform(HapticFeedbackConstants.LONG_PRESS, essential = true)

    fun reject() = perform(HapticFeedbackConstants.REJECT, essential = true)

    fun toggle(checked: Boolean) = perform(
        if (checked) HapticFeedbackConstants.TOGGLE_ON else HapticFeedbackConstants.TOGGLE_OFF,
        essential = true,
    )

    /**
     * Off returns false without touching the view. At Light, the && short-circuits, so a
     * non-essential call returns false and never reaches performHapticFeedback. Otherwise the
     * result is whatever the view's performHapticFeedback returns.
     */
    private fun perform(feedback: Int, essential: Boolean): Boolean = when (level) {
        HapticFeedbackLevel.Off -> false
        HapticFeedbackLevel.Light -> essential && view.performHapticFeedback(feedback)
        HapticFeedbackLevel.Full -> view.performHapticFeedback(feedback)
    }
}

@Composable
fun rememberAppHaptics(): AppHaptics {
    val view = LocalView.current
    // collectAsState subscribes to the whole settings flow, so any settings change recomposes the
    // caller, but only the haptic level is read from it.
    val level = LocalContext.current.appContainer.settingsRepository.settings
        .collectAsState().value.hapticFeedbackLevel
    // Keyed on view and level: a new instance is built only when one of them changes, and
    // recompositions caused by other settings reuse the existing one.
    return remember(view, level) { AppHaptics(view, level) }
}
