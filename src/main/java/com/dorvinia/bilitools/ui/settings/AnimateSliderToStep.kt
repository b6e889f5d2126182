/*
 * Animates the slider from its current value to the target that snapToStep returns for valueRange,
 * stepSize and that value, using snapSpec. The call suspends until the animation ends or is
 * cancelled.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec

import kotlin.ranges.ClosedFloatingPointRange

internal suspend fun animateSliderToStep(
    position: Animatable<Float, AnimationVector1D>,
    snapSpec: FiniteAnimationSpec<Float>,
    valueRange: ClosedFloatingPointRange<Float>,
    stepSize: Float,
) {
    position.animateTo(
        targetValue = snapToStep(
            valueRange,
            stepSize,
            position.value,
        ),
        animationSpec = snapSpec,
    )
}
