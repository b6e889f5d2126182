/*
 * Jumps the animated slider position straight to raw with no animation, cancelling any animation
 * in progress.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapSliderToRaw(
    position: Animatable<Float, AnimationVector1D>,
    raw: Float,
) {
    position.snapTo(raw)
}
